/*
 * Extensions that build a program's video URL and check whether a given service is running.
 */
package com.welsalia.app.helper

import android.app.ActivityManager
import android.content.Context
import com.welsalia.app.App
import com.welsalia.app.frameworks.Program

fun Program.getDownloadUrl(videoID: String): String {
    return App.getVideoUrl() + "$folderName/${videoID}.mp4"
}

/**
 * Compares class names against the running services that ActivityManager reports.
 */
fun Context.isMyServiceRunning(serviceClass: Class<*>): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass.name == service.service.className) {
            return true
        }
    }
    return false
}
