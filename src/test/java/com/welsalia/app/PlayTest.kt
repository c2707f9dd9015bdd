/*
 * Drives the app's real screens under Robolectric against a local BackendServer to check class
 * playback, sending completions, rating prompts and casting. Each test signs in through
 * preferences, opens a program page through the launcher, then taps views and reads the intents
 * the page starts, the player's state, the preferences and the server's records. Every built
 * activity controller goes into a shared list so that tearDown can destroy it. The cast session
 * and the two App flags are reset after every test so that no test carries them into the next.
 */
package com.welsalia.app

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.hls.HlsManifest
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.pixplicity.easyprefs.library.Prefs
import com.welsalia.app.activities.ActLogin
import com.welsalia.app.activities.ActMain
import com.welsalia.app.activities.ActPlayVideo
import com.welsalia.app.category.ProgramDetailsFragment
import com.welsalia.app.chromecast.expandedcontrols.ExpandedControlsActivity
import com.welsalia.app.events.EventBus
import com.welsalia.app.events.messages.VideoCompletedEvent
import com.welsalia.app.helper.AppHelper
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayTest {

    /**
     * Started fresh in setUp and stopped in tearDown; each test sees only the user added in setUp.
     */
    private lateinit var server: BackendServer
    /**
     * Controllers from launch, playVideo and the ActLogin starts, in creation order, so tearDown
     * can pause, stop and destroy each one.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun setUp() {
        // The server starts before any preference is written or screen is built, since the screens
        // talk to it as soon as they start.
        server = TestSupport.startServer()
        Prefs.putString("IS_EMAIL_VIEW_VISIBLE", "1")
        Prefs.putString("IS_FIRST_TIME_PHYSICIAN_MESSAGE", "1")
        server.addUser("ana", "ana@example.com", "secret")
    }

    @After
    fun tearDown() {
        // Ends any cast session a test started, so the next test begins with the cast button
        // hidden.
        CastContext.getSharedInstance(app).sessionManager.endCurrentSession(true)
        // Puts back the App flags that the rating test changes.
        App.logEnabled = false
        App.fcmEnabled = true
        // Destroys in reverse, so activities started later are closed before the ones beneath
        // them.
        controllers.reversed().forEach { it.pause().stop().destroy() }
        server.stop()
    }

    /** Signed in as the sign-in chain leaves a new account: token, no completed classes, no favourites. */
    private fun signIn(member: Boolean) {
        // Only members get a subscription; openProgram then waits for isPremiumMember to match.
        if (member) server.grantSubscription("ana", "google")
        Prefs.putString("JWT_TOKEN", server.login("ana", "secret"))
        Prefs.putString("COMPLETED_CLASSES", "[]")
        Prefs.putString("MYCLASSES", "[]")
    }

    /** The launcher, its membership check, then a tap on the program's cell: its page. */
    private fun openProgram(title: String, member: Boolean, main: ActMain = launch()): ProgramDetailsFragment {
        // Waits for the membership flag to settle and the category list to have rows, because
        // tapping earlier could show the wrong set of classes.
        TestSupport.waitUntil { Prefs.getBoolean("isPremiumMember") == member && (main.findViewById<RecyclerView>(R.id.rvCategories)?.childCount ?: 0) > 0 }
        val rows = main.findViewById<RecyclerView>(R.id.rvCategories)
        // Scrolls down the categories until a row shows the program.
        for (row in 0 until rows.adapter!!.itemCount) {
            // Stops as soon as the title is visible; otherwise it scrolls one row further. A list
            // with no matching title ends with the null assertion below.
            if (find(main.window.decorView, title) != null) break
            rows.scrollToPosition(row)
            TestSupport.waitUntil { true }
        }
        var cell = find(main.window.decorView, title)!!
        // Climbs from the matching TextView to the list's direct child, the item view that takes
        // the click.
        while (cell.parent !is RecyclerView) cell = cell.parent as View
        cell.performClick()
        TestSupport.waitUntil { main.supportFragmentManager.findFragmentById(R.id.fragContainerMain) is ProgramDetailsFragment }
        val page = main.supportFragmentManager.findFragmentById(R.id.fragContainerMain) as ProgramDetailsFragment
        // The page is ready once its class list is either hidden or has rows.
        TestSupport.waitUntil { page.requireView().findViewById<RecyclerView>(R.id.rvClasses).run { visibility != View.VISIBLE || childCount > 0 } }
        return page
    }

    /**
     * setup() runs create, start and resume before the activity is returned.
     */
    private fun launch(): ActMain = Robolectric.buildActivity(ActMain::class.java).setup().also { controllers.add(it) }.get()

    /**
     * Depth-first search for the first shown TextView whose whole text matches; isShown skips
     * views that are hidden themselves or inside a hidden parent.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /**
     * Child views are only the rows on screen. The tests find the preview at index 0, then 10201
     * and 10202 at indexes 1 and 2.
     */
    private fun classRow(page: ProgramDetailsFragment, index: Int): View =
        page.requireView().findViewById<RecyclerView>(R.id.rvClasses).getChildAt(index)

    /** The URL the page asked ActPlayVideo to play, or null when it started none. */
    private fun played(page: ProgramDetailsFragment): String? =
        shadowOf(page.requireActivity()).nextStartedActivity?.getStringExtra("movieURL")

    /**
     * For example folder yin-deep-rest and id 10201 give baseUrl followed by
     * yin-deep-rest/10201.m3u8.
     */
    private fun stream(folder: String, id: String) = server.baseUrl + "$folder/$id.m3u8"

    private fun playVideo(intent: Intent): Player {
        val controller = Robolectric.buildActivity(ActPlayVideo::class.java, intent).setup().also { controllers.add(it) }
        val player = controller.get().findViewById<PlayerView>(R.id.playerView).player!!
        // A duration above zero shows the stream has loaded, so callers can seek relative to the
        // end.
        TestSupport.waitUntil { player.duration > 0 }
        return player
    }

    private fun setOnline(online: Boolean) {
        // Both mobile and Wi-Fi get the same state, so either way of checking connectivity sees
        // it.
        val state = if (online) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        for (type in listOf(ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI)) {
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkInfo(type,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name), type, 0, true, state))
        }
    }

    /** A class file as the download leaves it. */
    private fun downloaded(folder: String, id: String): File =
        File(app.getDownloadSubfolder(folder), "VID_$id.mp4").apply { writeBytes(ByteArray(4096)) }

    /**
     * Moves the main looper clock forward by ms and runs every task that falls due.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Counts VideoCompletedEvent posts; it must be registered on EventBus and unregistered
     * afterwards.
     */
    class CompletionCounter {
        var count = 0

        @Subscribe
        fun onEvent(event: VideoCompletedEvent) {
            count++
        }
    }

    @Test
    fun memberPlaysNextClassChosenClassAndTrailerAndProgramJoinsFavourites() {
        signIn(member = true)
        val page = openProgram("Yin for Deep Rest", member = true)

        // The bottom panel starts the next class, the first non-preview one when nothing is
        // completed, and played() consumes each start before the next tap.
        page.requireView().findViewById<View>(R.id.bottomPanel).performClick()
        assertEquals(stream("yin-deep-rest", "10201"), played(page))
        classRow(page, 2).performClick()
        assertEquals(stream("yin-deep-rest", "10202"), played(page))
        page.requireView().findViewById<View>(R.id.llPreview).performClick()
        assertEquals(stream("yin-deep-rest", "10200"), played(page))

        // Playing adds the program to the local MYCLASSES list and to the server's favourites.
        TestSupport.waitUntil { Prefs.getString("MYCLASSES", "") == "[\"102\"]" }
        assertEquals(listOf("102"), server.getFavorites("ana"))
    }

    @Test
    fun nonMemberOnPremiumClassIsSentToProfileTab() {
        signIn(member = false)
        val page = openProgram("Yin for Deep Rest", member = false)
        val main = page.requireActivity()

        // A premium class for a non-member switches the pager to item 1 and pops the details page
        // instead of starting playback.
        classRow(page, 1).performClick()
        TestSupport.waitUntil { main.findViewById<ViewPager>(R.id.viewPager).currentItem == 1 }
        assertNull(shadowOf(main).nextStartedActivity)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragContainerMain) !is ProgramDetailsFragment)
    }

    @Test
    fun completionOnlineIsPostedPlantsATreeAndMarksTheClass() {
        signIn(member = true)
        val page = openProgram("Yin for Deep Rest", member = true)
        page.requireView().findViewById<View>(R.id.bottomPanel).performClick()
        val player = playVideo(shadowOf(page.requireActivity()).nextStartedActivity)
        // An HLS manifest confirms the .m3u8 URL was loaded as HLS.
        assertTrue(player.currentManifest is HlsManifest)

        // Twenty seconds before the end lies inside the 30-second window checked in
        // completionIsPostedOnceFromThirtySecondsBeforeTheEnd.
        player.seekTo(player.duration - 20000)
        TestSupport.waitUntil { server.getCompletedClasses("ana") == listOf("10201") }
        assertEquals(1, server.getUserTrees("ana"))
        assertEquals(listOf("10201"), AppHelper.getCompletedClasses())
        // Only the played row, index 1, gets the completed mark, and the progress bar takes a
        // width above zero.
        TestSupport.waitUntil { classRow(page, 1).findViewById<View>(R.id.viewCompleted).visibility == View.VISIBLE }
        assertEquals(View.GONE, classRow(page, 2).findViewById<View>(R.id.viewCompleted).visibility)
        val bar = page.requireView().findViewById<View>(R.id.completedProgress)
        assertEquals(View.VISIBLE, bar.visibility)
        assertTrue(bar.layoutParams.width > 0)
    }

    @Test
    fun completionOfflineWaitsInQueueAndNextScreenStartSendsIt() {
        signIn(member = true)
        val page = openProgram("Yin for Deep Rest", member = true)
        page.requireView().findViewById<View>(R.id.bottomPanel).performClick()
        val first = playVideo(shadowOf(page.requireActivity()).nextStartedActivity)
        setOnline(false)
        first.seekTo(first.duration - 20000)
        // Offline, the id goes into a local queue instead of to the server.
        TestSupport.waitUntil { Prefs.getString("CompletedClassListId", "") == "[\"10201\"]" }
        assertTrue(server.getCompletedClasses("ana").isEmpty())

        // Online for a moment to start the next class, offline again before its screen starts.
        setOnline(true)
        classRow(page, 2).performClick()
        setOnline(false)
        val second = playVideo(shadowOf(page.requireActivity()).nextStartedActivity)
        second.seekTo(second.duration - 20000)
        // Newer ids go to the front, and CompletedClassListPlant keeps one flag per queued id in
        // the same order.
        TestSupport.waitUntil { Prefs.getString("CompletedClassListId", "") == "[\"10202\",\"10201\"]" }
        assertEquals("[true,true]", Prefs.getString("CompletedClassListPlant", ""))

        // The next screen start sends the queue one at a time.
        setOnline(true)
        launch()
        // The server records them in queue order, 10202 and then 10201, and plants one tree for
        // each.
        TestSupport.waitUntil { server.getCompletedClasses("ana") == listOf("10202", "10201") }
        assertEquals(2, server.getUserTrees("ana"))
        assertEquals("[]", Prefs.getString("CompletedClassListId", ""))
        assertEquals("[]", Prefs.getString("CompletedClassListPlant", ""))
    }

    @Test
    fun queuedCompletionThatTheServerRefusesStaysQueued() {
        signIn(member = true)
        val token = Prefs.getString("JWT_TOKEN", "")
        // Removing one id removes that id only.
        Prefs.putString("CompletedClassListId", "[\"10201\",\"10202\"]")
        // Also covers a queue that holds other ids besides the one removed.
        AppHelper.removeFromList("CompletedClassListId", "10202")
        assertEquals("[\"10201\"]", Prefs.getString("CompletedClassListId", ""))
        Prefs.putString("CompletedClassListPlant", "[true]")

        // A screen start sends the head; the server refuses the token, so it goes back in the queue.
        Prefs.putString("JWT_TOKEN", "expired")
        // The ActLogin start is enough to send the head of the queue.
        controllers.add(Robolectric.buildActivity(ActLogin::class.java).setup())
        TestSupport.waitUntil { Prefs.getString("CompletedClassListId", "") == "[\"10201\"]" }
        assertEquals("[true]", Prefs.getString("CompletedClassListPlant", ""))
        assertTrue(server.getCompletedClasses("ana").isEmpty())

        Prefs.putString("JWT_TOKEN", token)
        controllers.add(Robolectric.buildActivity(ActLogin::class.java).setup())
        TestSupport.waitUntil { server.getCompletedClasses("ana") == listOf("10201") }
        assertEquals("[]", Prefs.getString("CompletedClassListId", ""))
    }

    @Test
    fun ratingPromptOnCountedCompletionsUntilRated() {
        signIn(member = true)
        val page = openProgram("Yin for Deep Rest", member = true)
        page.requireView().findViewById<View>(R.id.bottomPanel).performClick()

        // The dialog path (logEnabled): a prompt on the 1st, 2nd and 5th completion, none after "Rate Now".
        App.logEnabled = true
        App.fcmEnabled = false
        val prompted = ArrayList<Int>()
        for (n in 1..10) {
            // Dialogs are compared by identity, so a prompt counts only if it is new and showing.
            val before = ShadowDialog.getLatestDialog()
            EventBus.post(VideoCompletedEvent())
            // 600 ms of looper time lets a prompt shown after a delay appear before the check.
            idleFor(600)
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog !== before && dialog.isShowing) {
                prompted.add(n)
                // Tapping the positive button at the fifth completion sets hasAlreadyRatedKey, and
                // no prompt follows; the count still reaches 10.
                if (n == 5) (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
        }
        assertEquals(listOf(1, 2, 5), prompted)
        assertTrue(Prefs.getBoolean("hasAlreadyRatedKey"))
        assertEquals(10, Prefs.getInt("videosCompletedKey"))

        // The Play review flow (fcmEnabled): with no Play Store here its request fails, and completions
        // are no longer counted until a class is played again.
        Prefs.putBoolean("hasAlreadyRatedKey", false)
        // With 19 stored, the next completion makes 20. The failed review request then stops
        // counting, so the second post still leaves 20, and starting a class lets the next one
        // make 21.
        Prefs.putInt("videosCompletedKey", 19)
        App.logEnabled = false
        App.fcmEnabled = true
        EventBus.post(VideoCompletedEvent())
        TestSupport.waitUntil { true }
        EventBus.post(VideoCompletedEvent())
        assertEquals(20, Prefs.getInt("videosCompletedKey"))
        page.requireView().findViewById<View>(R.id.bottomPanel).performClick()
        EventBus.post(VideoCompletedEvent())
        assertEquals(21, Prefs.getInt("videosCompletedKey"))
    }

    @Test
    fun castSessionGetsTheClassAndCountsItNearTheEnd() {
        signIn(member = true)
        // The file is there, yet the cast media below is still the stream URL.
        downloaded("yin-deep-rest", "10201")
        val page = openProgram("Yin for Deep Rest", member = true)
        val castButton = page.requireView().findViewById<View>(R.id.media_route_button)
        // The cast button stays hidden until a session is running.
        assertEquals(View.GONE, castButton.visibility)

        val sessionManager = CastContext.getSharedInstance(app).sessionManager
        sessionManager.startSession()
        assertEquals(View.VISIBLE, castButton.visibility)
        page.requireView().findViewById<View>(R.id.bottomPanel).performClick()

        assertEquals(ExpandedControlsActivity::class.java.name, shadowOf(page.requireActivity()).nextStartedActivity.component!!.className)
        val client = sessionManager.currentCastSession!!.remoteMediaClient!!
        assertEquals(stream("yin-deep-rest", "10201"), client.mediaInfo!!.contentId)
        assertEquals("Yin for Deep Rest", client.mediaInfo!!.metadata!!.getString(MediaMetadata.KEY_TITLE))
        assertEquals("Yin for the Hips", client.mediaInfo!!.metadata!!.getString(MediaMetadata.KEY_SUBTITLE))
        TestSupport.waitUntil { client.streamDuration > 0 }
        // 45 × 60000 = 2,700,000 ms, the length of the 45-minute class.
        assertEquals(45 * 60000L, client.streamDuration)

        client.seek(client.streamDuration - 20000)
        // Moves the clock 12 s forward so the progress checks on the remote player run near its
        // end.
        idleFor(12000)
        TestSupport.waitUntil { server.getCompletedClasses("ana") == listOf("10201") }
    }

    @Test
    fun nextClassIsFirstUncompletedNonPreviewAndRestartsAfterPreviewsWhenAllDone() {
        signIn(member = true)
        val page = openProgram("Vinyasa Foundations", member = true)
        val panel = page.requireView().findViewById<View>(R.id.bottomPanel)
        // Each pair is a COMPLETED_CLASSES value and the class the bottom panel should start.
        // Completed 10101 and 10103 give 10102; all three done restarts at 10101 and not at the
        // preview 10100; an empty string gives 10100.
        for ((completed, next) in listOf(
            "[]" to "10101",
            "[\"10101\",\"10103\"]" to "10102",
            "[\"10101\",\"10102\",\"10103\"]" to "10101",
            "" to "10100"
        )) {
            Prefs.putString("COMPLETED_CLASSES", completed)
            panel.performClick()
            // The completed value is the failure message, so a failing case names its input.
            assertEquals(completed, stream("vinyasa-foundations", next), played(page))
        }
    }

    @Test
    fun nonMemberPlaysFreeProgramsAndPreviewsOnlineAndDownloadsOnlyOffline() {
        signIn(member = false)
        val page = openProgram("Yin for Deep Rest", member = false)
        val main = page.requireActivity() as ActMain

        // A free preview of a premium program plays; the program does not join the favourites.
        classRow(page, 0).performClick()
        assertEquals(stream("yin-deep-rest", "10200"), played(page))

        // Offline only a downloaded file plays; otherwise the no-internet toast.
        setOnline(false)
        classRow(page, 0).performClick()
        assertNull(played(page))
        assertEquals(app.getString(R.string.no_internet_msg_playing_video), ShadowToast.getTextOfLatestToast())
        val file = downloaded("yin-deep-rest", "10200")
        // With the file present it plays from its absolute path while offline.
        classRow(page, 0).performClick()
        assertEquals(file.absolutePath, played(page))
        setOnline(true)

        // The next class of a premium program: the profile tab.
        page.requireView().findViewById<View>(R.id.bottomPanel).performClick()
        TestSupport.waitUntil { main.findViewById<ViewPager>(R.id.viewPager).currentItem == 1 }
        assertTrue(server.getFavorites("ana").isEmpty())

        // A free program plays and joins the favourites.
        main.findViewById<View>(R.id.lnrPlay).performClick()
        val free = openProgram("Morning Meditation", member = false, main = main)
        free.requireView().findViewById<View>(R.id.bottomPanel).performClick()
        assertEquals(stream("morning-meditation", "10301"), played(free))
        TestSupport.waitUntil { server.getFavorites("ana") == listOf("103") }
    }

    @Test
    fun streamPlaysAsHlsAndDownloadedFileAsProgressive() {
        val hls = Robolectric.buildActivity(ActPlayVideo::class.java,
            Intent(app, ActPlayVideo::class.java).putExtra("movieURL", stream("power-barre", "10601"))).setup().also { controllers.add(it) }
        val hlsPlayer = hls.get().findViewById<PlayerView>(R.id.playerView).player!!
        assertEquals(MimeTypes.APPLICATION_M3U8, hlsPlayer.currentMediaItem!!.playbackProperties!!.mimeType)
        // 30 × 60000 = 1,800,000 ms, the 30-minute stream.
        TestSupport.waitUntil { hlsPlayer.duration == 30 * 60000L }

        val file = downloaded("power-barre", "10601")
        val local = Robolectric.buildActivity(ActPlayVideo::class.java,
            Intent(app, ActPlayVideo::class.java).putExtra("movieURL", file.absolutePath)).setup().also { controllers.add(it) }
        val localPlayer = local.get().findViewById<PlayerView>(R.id.playerView).player!!
        assertEquals(file.absolutePath, localPlayer.currentMediaItem!!.playbackProperties!!.uri.toString())
        // No MIME type is set for a local file path, so the player detects the format from the
        // file.
        assertNull(localPlayer.currentMediaItem!!.playbackProperties!!.mimeType)
    }

    @Test
    fun completionIsPostedOnceFromThirtySecondsBeforeTheEnd() {
        val counter = CompletionCounter()
        EventBus.register(counter)
        try {
            val player = playVideo(Intent(app, ActPlayVideo::class.java).putExtra("movieURL", stream("power-barre", "10601")))
            // 31 s before the end is just outside the window; 5 s of idle time still posts
            // nothing.
            player.seekTo(player.duration - 31000)
            TestSupport.waitUntil { true }
            idleFor(5000)
            assertEquals(0, counter.count)
            // Exactly 30 s before the end posts the event once; a later seek to 10 s before the
            // end posts nothing more.
            player.seekTo(player.duration - 30000)
            TestSupport.waitUntil { true }
            assertEquals(1, counter.count)
            player.seekTo(player.duration - 10000)
            idleFor(5000)
            assertEquals(1, counter.count)
        } finally {
            // Unregistering in finally keeps the counter from receiving events in later tests even
            // when an assertion fails.
            EventBus.unregister(counter)
        }
    }

    @Test
    fun progressCheckEndsWithTheScreen() {
        // This controller is not added to the list, since the test destroys it itself.
        val controller = Robolectric.buildActivity(ActPlayVideo::class.java,
            Intent(app, ActPlayVideo::class.java).putExtra("movieURL", stream("power-barre", "10601"))).setup()
        val player = controller.get().findViewById<PlayerView>(R.id.playerView).player!!
        TestSupport.waitUntil { player.duration > 0 }
        controller.pause()
        // A player callback after onPause schedules the check again.
        player.seekTo(player.duration - 31000)
        TestSupport.waitUntil { true }
        controller.stop().destroy()
        idleFor(10000)
        // A zero next task time means nothing is left scheduled on the main looper after the
        // screen is destroyed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
