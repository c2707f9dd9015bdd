// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), a service not to be had
// here: gives this app install an id and a token, made once per process, through a gms Task.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

interface InstanceIdResult {
    val id: String
    val token: String
}

class FirebaseInstanceId private constructor() {

    /**
     * Made locally at random. Firebase issues real tokens from its servers, so messages can't
     * reach this one.
     */
    private val result = object : InstanceIdResult {
        override val id: String = UUID.randomUUID().toString().replace("-", "").substring(0, 22)
        override val token: String = id + ":" + UUID.randomUUID().toString().replace("-", "")
    }

    /** Completes at once; listeners added to it are called on the main thread. */
    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(result)

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
