/*
 * Checks the application object and the first main screen under Robolectric, with TestSupport's
 * BackendServer running for each test. The App checks come before any activity is built, so they
 * cover what the application does on its own creation.
 */
package com.welsalia.app

import android.view.View
import com.pixplicity.easyprefs.library.Prefs
import com.welsalia.app.activities.ActMain
import com.welsalia.app.fragments.HomeFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.BackendServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestSupport.startServer()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun startCreatesAppAndShowsHomeWithThreeTabs() {
        // The App that Robolectric created for this test: its fetch is set and a Downloads
        // directory exists under its external files directory, both before any activity starts.
        val app = RuntimeEnvironment.getApplication() as App
        assertNotNull(app.fetch)
        assertTrue(File(app.getExternalFilesDir(null), "Downloads").isDirectory)
        // Email screen marked as seen, so ActMain goes straight to home.
        Prefs.putString("IS_EMAIL_VIEW_VISIBLE", "1")

        val main = Robolectric.buildActivity(ActMain::class.java).setup().get()
        // HomeFragment may land in fragContainerMain after setup returns, hence the wait before
        // the tabs are checked.
        TestSupport.waitUntil { main.supportFragmentManager.findFragmentById(R.id.fragContainerMain) is HomeFragment }

        for (tab in listOf(R.id.lnrPlay, R.id.lnrUser, R.id.lnrDownload)) {
            assertEquals(View.VISIBLE, main.findViewById<View>(tab).visibility)
        }
    }
}
