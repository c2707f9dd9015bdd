/*
 * Merges the completed-classes list from the server with the JSON list kept in Prefs under
 * COMPLETED_CLASSES, then moves on by calling ActLogin.fetchMyClasses. Only a 200 reply writes to
 * Prefs and continues. A 403 with an error body, a 404 and other codes close the loader instead,
 * and a 403 whose error code is invalid_token also logs the user out. A network failure closes the
 * loader and prints the stack trace, and a null response does nothing.
 */
package com.welsalia.app.activities

import com.pixplicity.easyprefs.library.Prefs
import com.google.gson.Gson
import com.welsalia.app.frameworks.GetCompletedClassesResponse
import com.welsalia.app.frameworks.GetJWTTokenErrorResponse
import com.welsalia.app.helper.AppHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CompletedClassesCallback(private val activity: ActLogin) : Callback<GetCompletedClassesResponse> {

    override fun onResponse(call: Call<GetCompletedClassesResponse>?, response: Response<GetCompletedClassesResponse>?) {

        if (response != null) {

            if (response.code() == 200) {
                val resource = response.body()

                val completedClasses = Prefs.getString("COMPLETED_CLASSES", "")

                // A non-empty stored value means there is a local list to compare against;
                // otherwise the server list is written straight away.
                if (completedClasses!!.length > 0) {
                    val mLocalCompletedClasses: ArrayList<String> = AppHelper.getCompletedClasses()

                    if (resource != null && resource.completedClassesArray != null) {

                        // The longer list wins: with 5 classes on the server and 3 locally, the
                        // server's 5 replace the stored JSON, while with 3 on the server and 5
                        // locally, each local class is passed to ActLogin.saveCompletedClass.
                        if (resource.completedClassesArray!!
                                .size > mLocalCompletedClasses.size
                        ) {
                            val jsonString = Gson().toJson(resource.completedClassesArray)
                            Prefs.putString("COMPLETED_CLASSES", jsonString)
                        } else if (resource.completedClassesArray!!
                                .size < mLocalCompletedClasses.size
                        ) {
                            for (i in mLocalCompletedClasses.indices) {
                                ActLogin.saveCompletedClass(activity, mLocalCompletedClasses[i])
                            }
                        } else if (resource.completedClassesArray!!
                                .size == mLocalCompletedClasses.size
                        ) {
                            // same number of classes on the server and locally: store the local list

                            val newJsonString = Gson().toJson(mLocalCompletedClasses)

                            Prefs.putString(
                                "COMPLETED_CLASSES",
                                newJsonString
                            )
                        }
                    }
                } else {
                    val jsonString = Gson().toJson(resource?.completedClassesArray)
                    Prefs.putString("COMPLETED_CLASSES", jsonString)


                }

                // Runs after every 200 reply, even when the body or its array is null and nothing
                // was stored.
                ActLogin.fetchMyClasses(activity)

            } else if (response.code() == 403) {

                val responseBody = response.errorBody()

                if (responseBody != null) {

                    activity.closesignLoader()

                    // string() reads the error body, which can be consumed only once.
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

    override fun onFailure(call: Call<GetCompletedClassesResponse>?, t: Throwable?) {
        activity.closesignLoader()
        if (t != null) {
            t.printStackTrace()
        }
    }
}
