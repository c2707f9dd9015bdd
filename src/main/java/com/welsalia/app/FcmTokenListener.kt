package com.welsalia.app

import android.util.Log
import com.b.a.a.a_2
import com.google.android.gms.tasks.c
import com.google.android.gms.tasks.g
import com.google.firebase.iid.p
import com.google.firebase.messaging.FirebaseMessaging

object FcmTokenListener : c<p> {
    override fun a(task: g<p>) {
        // On failure only a warning is logged, and neither topic name is passed on.
        if (!task.b()) {
            Log.w("FirebaseMessaging", "getInstanceId failed", task.e())
            return
        }

        // Get new Instance ID token
        val token = task.d()?.b()

        // Log
        Log.d("FirebaseMessaging", "FCM token is $token")

        // Exactly one of premiumUser or freeUser is passed per successful token, chosen by the
        // isPremiumMember value.
        if (a_2.b("isPremiumMember")) {
            FirebaseMessaging.a().a("premiumUser")
        } else {
            FirebaseMessaging.a().a("freeUser")
        }
    }
}
