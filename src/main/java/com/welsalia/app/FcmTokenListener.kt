/*
 * Handles the result of the FCM instance-ID request started in App.onCreate: on failure it logs a
 * warning and stops, and on success it logs the token and subscribes to a topic.
 */
package com.welsalia.app

import android.util.Log
import com.pixplicity.easyprefs.library.Prefs
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging

object FcmTokenListener : OnCompleteListener<InstanceIdResult> {
    override fun onComplete(task: Task<InstanceIdResult>) {
        if (!task.isSuccessful) {
            Log.w("FirebaseMessaging", "getInstanceId failed", task.exception)
            return
        }

        // Get new Instance ID token
        val token = task.result?.token

        // Log
        Log.d("FirebaseMessaging", "FCM token is $token")

        // The token is only logged; the topic depends solely on the isPremiumMember preference.
        if (Prefs.getBoolean("isPremiumMember")) {
            FirebaseMessaging.getInstance().subscribeToTopic("premiumUser")
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("freeUser")
        }
    }
}
