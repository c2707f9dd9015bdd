package com.welsalia.app.category

import com.pixplicity.easyprefs.library.Prefs
import com.google.gson.Gson
import com.welsalia.app.events.EventBus
import com.welsalia.app.events.model.ClassesUpdatedEvent
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback that, on HTTP 200 with a non-null body, saves the list given at construction
 * (not the response body) as JSON under MYCLASSES in Prefs and then posts ClassesUpdatedEvent. Any
 * other status code is ignored, and a failure only prints the stack trace.
 */
class SaveClassesCallback(private val classes: ArrayList<Any>) : Callback<List<Any>> {
    override fun onResponse(call: Call<List<Any>>?, response: Response<List<Any>>?) {
        if (response != null && response.code() == 200 && response.body() != null) {
            Prefs.putString("MYCLASSES", Gson().toJson(classes))
            EventBus.post(ClassesUpdatedEvent())
        }
    }

    override fun onFailure(call: Call<List<Any>>?, t: Throwable?) {
        t?.printStackTrace()
    }
}
