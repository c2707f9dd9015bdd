// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), a service not
// to be had here: records the topics this app install is subscribed to.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Collections

class FirebaseMessaging private constructor() {

    /** The topics subscribed to, in the order of their first subscription. */
    val subscribedTopics: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /**
     * Succeeds at once for any topic; Firebase validates the name and calls its server.
     */
    fun subscribeToTopic(topic: String): Task<Void?> {
        subscribedTopics.add(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
