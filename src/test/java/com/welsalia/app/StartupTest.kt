/*
 * Covers ActMain's start-up paths under Robolectric. These are: the catalogue fetched from the
 * BackendServer and shown as category rows, a start with no external files directory, the
 * first-run redirect to ActEmailCollection, and offline starts. Each test sets
 * IS_EMAIL_VIEW_VISIBLE beforehand or leaves it unset, and that flag decides between the email
 * screen and home. startMain records every controller it builds, so tearDown can close them all.
 */
package com.welsalia.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pixplicity.easyprefs.library.Prefs
import com.welsalia.app.activities.ActEmailCollection
import com.welsalia.app.activities.ActMain
import com.welsalia.app.fragments.HomeFragment
import com.welsalia.app.helper.AppHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendServer
import java.io.File

/** External storage unavailable: the app's external files directory is null. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
class NoExternalStorageShadow : ShadowContextImpl() {
    @Implementation
    override fun getExternalFilesDir(type: String?): File? = null
}

/** The launcher, the catalogue load and the first-run email screen. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {

    private lateinit var server: BackendServer
    /**
     * Holds controllers of both ActMain and ActEmailCollection, hence the star projection.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        server = TestSupport.startServer()
    }

    @After
    fun tearDown() {
        // Torn down newest first; activities already destroyed are skipped.
        controllers.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server.stop()
    }

    /**
     * The controller is recorded before setup, so a launch that throws is still torn down.
     */
    private fun startMain(): ActMain =
        Robolectric.buildActivity(ActMain::class.java).also { controllers.add(it) }.setup().get()

    private fun hasHome(main: ActMain) =
        main.supportFragmentManager.findFragmentById(R.id.fragContainerMain) is HomeFragment

    /** The category titles of the list, row by row (the last row is the trees planted). */
    private fun categoryTitles(main: ActMain): List<String> {
        val list = main.findViewById<RecyclerView>(R.id.rvCategories)
        // Each row is scrolled into view and waited for, because RecyclerView binds only rows that
        // are laid out; with n items, rows 0 to n-2 are read.
        return (0 until list.adapter!!.itemCount - 1).map { i ->
            list.scrollToPosition(i)
            TestSupport.waitUntil { list.findViewHolderForAdapterPosition(i) != null }
            list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.txtCategoryTitle).text.toString()
        }
    }

    @Test
    fun launcherLoadsCatalogueAndListShowsItsCategories() {
        Prefs.putString("IS_EMAIL_VIEW_VISIBLE", "1")
        val main = startMain()
        TestSupport.waitUntil { hasHome(main) && main.findViewById<RecyclerView>(R.id.rvCategories)?.adapter != null }

        // The raw catalogue JSON is stored in Prefs under ALL_CATEGORY_DATA.
        assertTrue(Prefs.getString("ALL_CATEGORY_DATA", "").contains("All Individual Classes"))
        assertEquals(listOf("Free For All", "New Releases", "Yoga", "Meditation", "All Programs", "All Individual Classes"),
            categoryTitles(main))
        // An image loaded with no view to show it in, resized or not.
        AppHelper.loadImage(server.baseUrl + "images/hero-105.png", null, true)
        AppHelper.loadImage(server.baseUrl + "images/hero-105.png", null)
    }

    @Test
    @Config(shadows = [NoExternalStorageShadow::class])
    fun startsWithoutExternalStorage() {
        Prefs.putString("IS_EMAIL_VIEW_VISIBLE", "1")
        // Confirms the shadow is active before the launch.
        assertNull(RuntimeEnvironment.getApplication().getExternalFilesDir("Downloads"))
        val main = startMain()
        // Reaching home is the whole check: start-up must get past the null directory.
        TestSupport.waitUntil { hasHome(main) }
    }

    @Test
    fun firstStartOpensEmailScreenOnceThenHome() {
        val first = startMain()
        // With the flag unset, the first start launches the email screen and finishes itself
        // without showing home.
        val email = shadowOf(first).nextStartedActivity
        assertEquals(ActEmailCollection::class.java.name, email.component!!.className)
        assertTrue(first.isFinishing)
        assertFalse(hasHome(first))

        // The email screen sets the flag as it opens; cancel goes on to the launcher.
        val collection = Robolectric.buildActivity(ActEmailCollection::class.java, email).also { controllers.add(it) }.setup().get()
        assertEquals("1", Prefs.getString("IS_EMAIL_VIEW_VISIBLE", ""))
        collection.findViewById<View>(R.id.ivCancel).performClick()
        assertEquals(ActMain::class.java.name, shadowOf(collection).nextStartedActivity.component!!.className)

        // With the flag now "1", a new launcher starts no other activity and stays open.
        val next = startMain()
        TestSupport.waitUntil { hasHome(next) }
        assertNull(shadowOf(next).nextStartedActivity)
        assertFalse(next.isFinishing)
    }

    @Test
    fun startWithoutNetworkShowsToastAndKeepsStoredCatalogue() {
        Prefs.putString("IS_EMAIL_VIEW_VISIBLE", "1")
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Every network is reported as disconnected.
        for (info in cm.allNetworkInfo) shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED)
        // The toast text the app shows when it has no network.
        val internet = RuntimeEnvironment.getApplication().getString(R.string.internet_string)

        // First start offline: nothing stored, so only the logo shows.
        val bare = startMain()
        // The offline toast appears; with nothing stored, home never comes and only imgLogo is
        // shown.
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == internet }
        assertFalse(hasHome(bare))
        assertEquals(View.VISIBLE, bare.findViewById<View>(R.id.imgLogo).visibility)

        // A catalogue stored by an earlier start shows offline.
        Prefs.putString("ALL_CATEGORY_DATA", java.net.URL(server.baseUrl + "DataModel/CategoriesProgramsClasses.json").readText())
        // Reset, so the wait below sees this start's toast and not the last one.
        ShadowToast.reset()
        val main = startMain()
        TestSupport.waitUntil { hasHome(main) && main.findViewById<RecyclerView>(R.id.rvCategories)?.adapter != null }
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == internet }
        assertEquals("Free For All", categoryTitles(main).first())
    }
}
