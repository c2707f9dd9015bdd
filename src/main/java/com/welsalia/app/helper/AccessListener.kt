package com.welsalia.app.helper

/**
 * Receives access-check results and accepts tasks to run later.
 */
interface AccessListener {
    fun onAccessChecked()
    fun onAccessGranted()
    fun onAccessDenied()

    fun queueTask(task: Task)
}
