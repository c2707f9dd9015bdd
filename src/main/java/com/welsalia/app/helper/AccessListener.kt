/*
 * Reports why a download was refused and accepts Tasks to run later.
 */
package com.welsalia.app.helper

interface AccessListener {
    fun onPremiumRequired()
    fun onNoInternet()
    fun onLowStorage()

    fun queueTask(task: Task)
}
