/*
 * Saves the user's classes from a successful reply as JSON under MYCLASSES in Prefs, then calls
 * ActLogin.fetchTotalTrees. A 403 whose error code is invalid_token logs the user out. A 403 with
 * an error body, a 404, other codes and network failures close the loader.
 */
package com.welsalia.app.activities

import com.pixplicity.easyprefs.library.Prefs
import com.google.gson.Gson
import com.welsalia.app.frameworks.GetJWTTokenErrorResponse
import com.welsalia.app.helper.AppHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyClassesCallback(private val activity: ActLogin) : Callback<Any> {

    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {

        if (response != null) {

            if (response.code() == 200) {
                // The body is typed Any, so a non-null body that is not a List makes this cast
                // throw a ClassCastException.
                val resource = response.body() as List<*>?

                if (resource != null) {

                    val jsonString = Gson().toJson(resource)
                    Prefs.putString("MYCLASSES", jsonString)
                }

                // Called for every 200 reply, so a null body skips saving but still moves on to
                // the tree total.
                ActLogin.fetchTotalTrees(activity)

            } else if (response.code() == 403) {

                val responseBody = response.errorBody()

                if (responseBody != null) {

                    activity.closesignLoader()

                    val errorResponse = Gson().fromJson(responseBody.string(), GetJWTTokenErrorResponse::class.java)

                    if (errorResponse.code.equals("invalid_token")) {
                        // token is invalid, logout and force user to login again.

                        activity.logoutUser()
                        AppHelper.showToast(activity, "Please log in again.", 2)
                    }


                }

            } else if (response.code() == 404) {

                activity.closesignLoader()
                AppHelper.showToast(activity, "Website could not be reached at this time .Please try again shortly.", 0)

            } else {
                activity.closesignLoader()
            }

        }

    }

    override fun onFailure(call: Call<Any>?, t: Throwable?) {
        activity.closesignLoader()
        if (t != null) {
            t.printStackTrace()
        }
    }
}
