package com.welsalia.app.helper

import android.content.Context

class AccessGate {

    var listener: AccessListener? = null

    companion object {
        var appContext: Context? = null

        var instance: AccessGate? = null

    }

    /**
     * Wraps a gate check as a Task so a listener can queue it and run it later.
     */
    class DeferredCheck(
            private val gate: AccessGate,
            private val checkNow: Boolean,
            private val callback: GrantCallback?) : Task {

        override fun execute() = gate.verifyAccess(checkNow, callback)

    }

    /**
     * Exactly one path runs: success goes to the callback, failure to the listener; a null target
     * means nothing is notified.
     */
    private fun verifyAccess(checkNow: Boolean, callback: GrantCallback?) {

        if (AppHelper.hasEnoughStorage(checkNow)) {
            callback?.onGranted()
        } else {
            listener?.onAccessDenied()
        }

    }

}
