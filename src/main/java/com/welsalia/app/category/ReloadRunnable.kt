package com.welsalia.app.category

/**
 * Runnable that, when run, asks the given ProgramDetailsFragment to show its restart-download
 * dialog.
 */
class ReloadRunnable(private val fragment: ProgramDetailsFragment) : Runnable {
    override fun run() {
        fragment.showRestartDownloadDialog()
    }
}
