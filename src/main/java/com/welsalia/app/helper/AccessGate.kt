/*
 * Checks storage before a download may start. startDownload wraps the caller's
 * DownloadStartListener in a GrantCallback and hands it to verifyAccess, which asks
 * AppHelper.hasEnoughStorage and either grants or reports low storage to onCheckDownloadListener.
 * DeferredCheck packages the same call as a Task so it can run later.
 */
package com.welsalia.app.helper

import android.content.Context

class AccessGate {

    /**
     * If this is null, a failed storage check reports nothing to anyone.
     */
    var onCheckDownloadListener: AccessListener? = null

    /**
     * Receives startDownload's grant, before the DownloadStartListener hears of it.
     */
    var grantCallback: GrantCallback? = null

    companion object {
        var appContext: Context? = null

        var instance: AccessGate? = null

    }

    class DeferredCheck(
            private val gate: AccessGate,
            private val singleClass: Boolean,
            private val callback: DownloadStartListener?) : Task {

        /**
         * Reuses the arguments captured at construction, so each execute() runs a fresh storage
         * check.
         */
        override fun execute() = gate.startDownload(singleClass, callback)

    }

    /**
     * Runs the storage check; a grant goes to grantCallback first, then to the callback.
     */
    fun startDownload(singleClass: Boolean, callback: DownloadStartListener?) {
        verifyAccess(singleClass, object : GrantCallback {
            override fun onGranted() {
                grantCallback?.onGranted()
                callback?.onDownloadStarted()
            }
        })
    }

    private fun verifyAccess(singleClass: Boolean, callback: GrantCallback?) {

        if (AppHelper.hasEnoughStorage(singleClass)) {
            callback?.onGranted()
        } else {
            // On this path neither grantCallback nor the download callback is called.
            onCheckDownloadListener?.onLowStorage()
        }

    }

}
