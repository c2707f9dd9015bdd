package com.welsalia.app.helper

import android.content.Context

class AccessGate {

    var onCheckDownloadListener: AccessListener? = null

    /**
     * Receives startDownload's grant, before the DownloadStartListener hears of it.
     */
    var grantCallback: GrantCallback? = null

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
            private val callback: DownloadStartListener?) : Task {

        override fun execute() = gate.startDownload(checkNow, callback)

    }

    /**
     * Runs the storage check; a grant goes to grantCallback first, then to the callback.
     */
    fun startDownload(checkNow: Boolean, callback: DownloadStartListener?) {
        verifyAccess(checkNow, object : GrantCallback {
            override fun onGranted() {
                grantCallback?.onGranted()
                callback?.onDownloadStarted()
            }
        })
    }

    /**
     * Exactly one path runs: success goes to the callback, failure to the listener; a null target
     * means nothing is notified.
     */
    private fun verifyAccess(checkNow: Boolean, callback: GrantCallback?) {

        if (AppHelper.hasEnoughStorage(checkNow)) {
            callback?.onGranted()
        } else {
            onCheckDownloadListener?.onLowStorage()
        }

    }

}
