package com.welsalia.app.activities

import com.b.a.a.a_2
import com.welsalia.app.frameworks.GetTotalTreesPlanted
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TotalTreesCallback(private val activity: ActLogin) : Callback<GetTotalTreesPlanted> {

    override fun onResponse(call: Call<GetTotalTreesPlanted>?, response: Response<GetTotalTreesPlanted>?) {

        if (response != null) {

            // Only a 200 reply stores the total and navigates home; other codes are ignored.
            if (response.code() == 200) {
                val resource = response.body()

                // A null body stores null under USER_TOTAL_TREE_PLANTED.
                a_2.b("USER_TOTAL_TREE_PLANTED", resource?.total)
                ActLogin.navigateToHome(activity)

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
