/*
 * One callback with no arguments; it carries no download details.
 */
package com.welsalia.app.helper

/**
 * Told by AccessGate.startDownload once the downloads it was granted have been enqueued.
 */
interface DownloadStartListener {
    fun onDownloadStarted()
}
