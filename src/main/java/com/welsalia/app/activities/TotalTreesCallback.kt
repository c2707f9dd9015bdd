/*
 * Handles the reply with the user's planted-tree total: a 200 reply saves it under
 * USER_TOTAL_TREE_PLANTED and asks ActLogin to go home, while other codes and network failures
 * close the loader through closesignLoader.
 */
package com.welsalia.app.activities

import com.pixplicity.easyprefs.library.Prefs
import com.welsalia.app.frameworks.GetTotalTreesPlanted
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TotalTreesCallback(private val activity: ActLogin) : Callback<GetTotalTreesPlanted> {

    override fun onResponse(call: Call<GetTotalTreesPlanted>?, response: Response<GetTotalTreesPlanted>?) {

        if (response != null) {

            // Only a 200 reply stores the total and navigates home; other codes only close the loader.
            if (response.code() == 200) {
                val resource = response.body()

                // A null body stores a null total, and navigation home still happens.
                Prefs.putString("USER_TOTAL_TREE_PLANTED", resource?.total)
                ActLogin.navigateToHome(activity)

            } else {
                activity.closesignLoader()
            }

        }

    }

    override fun onFailure(call: Call<GetTotalTreesPlanted>?, t: Throwable?) {
        activity.closesignLoader()
        if (t != null) {
            t.printStackTrace()
        }
    }
}
