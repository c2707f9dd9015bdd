/*
 * Launches ActMain once with native graphics, as a manual run that prints what it sees rather than
 * asserting anything. The server is started outside the try, and everything after it runs inside,
 * so server.stop runs even when a wait, the drawing or the file write throws. The controller is
 * torn down only on the normal path. The order is fixed: the stored catalogue and the list adapter
 * are waited for first, then time is advanced, then the frame is drawn and the rows are read.
 */
package com.welsalia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pixplicity.easyprefs.library.Prefs
import com.welsalia.app.activities.ActMain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * The README's start command, not a test: the normal test run leaves it out (its name matches no
 * test pattern), `-Dtest=StartApp` runs it. It does the host's part: the stand-in server on a free
 * loopback port with the settings pointed at it, ActMain launched from the manifest, then it waits
 * for the catalogue, saves a screenshot of the first screen and prints its path and the category
 * names on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = TestSupport.startServer()
        try {
            // A start after the first: the first-run email screen has been seen.
            Prefs.putString("IS_EMAIL_VIEW_VISIBLE", "1")
            val controller = Robolectric.buildActivity(ActMain::class.java).setup()
            val main = controller.get()
            // Waits for the stored catalogue, then for the list's adapter, so the frame shows
            // categories and not an empty list.
            TestSupport.waitUntil { Prefs.getString("ALL_CATEGORY_DATA", "").isNotEmpty() }
            TestSupport.waitUntil { main.findViewById<RecyclerView>(R.id.rvCategories)?.adapter != null }
            // Five seconds go by: the logo slides out and the images load.
            for (i in 1..100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            }
            // A frame drawn now, as the display draws it: with the frame's time, which animated
            // views read (Robolectric's window leaves it at 0).
            val decor = main.window.decorView
            // mAttachInfo and its mDrawingTime have no public setter, hence reflection.
            ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis())
            // The bitmap takes the decor's laid-out size; a width or height of zero would make
            // createBitmap throw.
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val file = File("target/screenshots/start.png").absoluteFile
            file.parentFile.mkdirs()
            // PNG is lossless, so the quality argument of 100 has no effect.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

            val list = main.findViewById<RecyclerView>(R.id.rvCategories)
            // Only rows currently attached as children are read, so categories scrolled off screen
            // are not named; rows without a txtCategoryTitle are dropped by mapNotNull.
            val names = (0 until list.childCount).mapNotNull {
                list.getChildAt(it).findViewById<TextView>(R.id.txtCategoryTitle)?.text?.toString()
            }
            println("Screenshot: $file")
            println("Categories on screen: " + names.joinToString(", "))
            controller.pause().stop().destroy()
        } finally {
            server.stop()
        }
    }
}
