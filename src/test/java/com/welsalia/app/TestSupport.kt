package com.welsalia.app

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer

/**
 * The host's part in tests: the stand-in server on a free loopback port with the app's settings
 * pointed at it, and waiting for the app's network replies on the main looper.
 */
object TestSupport {

    fun startServer(): BackendServer {
        // As the system does from the libraries' merged manifests: Picasso takes its context here.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val server = BackendServer.start(0)
        // commit() writes before it returns, unlike apply(), so the URLs are stored by the time a
        // test starts an activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("baseUrl", server.baseUrl)
            .putString("videoUrl", server.baseUrl)
            .commit()
        return server
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // idle() runs every task already due on the main looper, so callbacks posted there
            // arrive before each check.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            // The pause lets background threads answer; with the default 15000 ms that is at most
            // about 750 polls.
            Thread.sleep(20)
        }
    }

    /** Every text shown under the view, in layout order. */
    fun texts(view: View?): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
