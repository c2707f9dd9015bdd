// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), a service not to be
// had here: records the events logged, in order, for the life of the process.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    /** An event as logged: its name and parameters. */
    class Event(val name: String, val params: Bundle?)

    /** The events logged so far, oldest first. */
    val loggedEvents: MutableList<Event> = java.util.Collections.synchronizedList(ArrayList())

    /**
     * Any name is recorded here; Firebase Analytics drops events with invalid or reserved names.
     */
    fun logEvent(name: String, params: Bundle?) {
        loggedEvents.add(Event(name, params))
        Log.d("FirebaseAnalytics", "logEvent $name $params")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
