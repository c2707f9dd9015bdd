/*
 * Callback for completed-classes calls whose result goes unused: failures only print their stack
 * trace, and responses are ignored whatever their code.
 */
package com.welsalia.app.activities

import com.welsalia.app.frameworks.GetCompletedClassesResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NoOpCallback : Callback<GetCompletedClassesResponse> {
    override fun onFailure(call: Call<GetCompletedClassesResponse>?, t: Throwable?) {
        if (t != null) {
            t.printStackTrace()
        }
    }

    override fun onResponse(call: Call<GetCompletedClassesResponse>?, response: Response<GetCompletedClassesResponse>?) {
        // do nothing
    }
}
