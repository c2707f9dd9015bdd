/*
 * Exercises downloading programs and classes through the app's screens under Robolectric, with a
 * stub backend for accounts and favourites and a local HTTP server for the video files. Storage,
 * network and running services are shadowed, and downloads go through the Fetch library held in
 * App.instance. setUp gives each test 8 GB and Wi-Fi; a test then logs in, opens home, reaches a
 * program and taps its download control, then waits for the state tags (START, ERROR, COMPLETED)
 * and for files under the external Downloads folder. The failing and holding flags and the release
 * latch make files fail, stop half way or finish on demand. tearDown releases any held response,
 * destroys the activities, then deletes the process-wide Fetch downloads and closes Fetch, and
 * relaunch checks that state survives a restart.
 */
package com.welsalia.app

import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import com.sun.net.httpserver.HttpServer
import com.welsalia.app.activities.ActLogin
import com.welsalia.app.activities.ActMain
import com.welsalia.app.category.ProgramDetailsFragment
import com.welsalia.app.fragments.HomeFragment
import com.welsalia.app.frameworks.Program
import com.welsalia.app.helper.AppHelper
import com.welsalia.app.helper.MyService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import stubs.server.BackendServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The device's data partition, which StatFs measures: this host has no /data, so it is the app's data dir. */
@Implements(Environment::class)
class DataPartitionShadow : ShadowEnvironment() {
    companion object {
        @JvmStatic
        @Implementation
        fun getDataDirectory(): File = RuntimeEnvironment.getApplication().dataDir
    }
}

/**
 * The shadow is installed for every test, so Environment.getDataDirectory, and with it storage(),
 * points at the app's data directory.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DataPartitionShadow::class])
class DownloadTest {

    private lateinit var server: BackendServer
    /**
     * Login and main activities alike; destroyed in reverse order of starting at teardown.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    /**
     * Set only by tests that serve the video files, null otherwise.
     */
    private var host: HttpServer? = null
    /**
     * Held responses wait on this latch; one test replaces it, so it is volatile, and the server
     * threads read the current latch when they begin waiting.
     */
    @Volatile private var release = CountDownLatch(1)
    @Volatile private var holding = false
    @Volatile private var failing = false

    @Before
    fun setUp() {
        server = TestSupport.startServer()
        Prefs.putString("IS_EMAIL_VIEW_VISIBLE", "1")
        storage(8_000_000_000L)
        network(ConnectivityManager.TYPE_WIFI)
    }

    @After
    fun tearDown() {
        // Releases any held response first, so no server thread is still waiting when the host
        // stops.
        release.countDown()
        controllers.reversed().forEach { it.pause().stop().destroy() }
        // Fetch keeps its downloads per namespace for the life of the process: forget this test's.
        App.instance.fetch!!.getDownloads { list -> list.forEach { App.instance.fetch!!.delete(it.id) } }
        // Runs the queued main-looper work, so the listing callback and the deletes it starts are
        // handled before Fetch is closed.
        shadowOf(Looper.getMainLooper()).idle()
        App.instance.fetch!!.close()
        host?.stop(0)
        server.stop()
    }

    /**
     * Registers the size as free and available 4096-byte blocks of the data directory;
     * 8,000,000,000 bytes give 1,953,125 blocks, well within an Int.
     */
    private fun storage(bytes: Long) =
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (bytes / 4096).toInt(), (bytes / 4096).toInt(), (bytes / 4096).toInt())

    /** The active network: a ConnectivityManager type, or null for none. */
    private fun network(type: Int?) {
        val cm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        if (type == null) {
            // With no type, every network and the active one are cleared, so the app sees no
            // connection.
            cm.clearAllNetworks()
            cm.setActiveNetworkInfo(null)
        } else {
            // A connected network of the given type, so the app can tell Wi-Fi from mobile data.
            cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        }
    }

    /**
     * A video host of 8 KB files: failing, it answers 500; holding, it sends half of each file (all
     * of class `whole`) and the rest once released.
     */
    private fun videoHost(whole: String = "") {
        // Port 0 takes any free port; the cached pool lets held responses wait without blocking
        // other requests.
        host = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                if (failing) return@createContext ex.sendResponseHeaders(500, -1).also { ex.close() }
                // The full 8192 bytes are declared and the first half flushed, so while the rest
                // is held the file exists at half size.
                ex.sendResponseHeaders(200, 8192)
                ex.responseBody.write(ByteArray(4096))
                ex.responseBody.flush()
                // The wait is capped at 30 seconds, so a latch never released cannot hang the
                // server thread forever.
                if (holding && !ex.requestURI.path.endsWith("/$whole.mp4")) release.await(30, TimeUnit.SECONDS)
                ex.responseBody.write(ByteArray(4096))
                ex.close()
            }
            start()
        }
        // The app reads the video base URL from its "settings" preferences, so every file is
        // fetched from this host.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("videoUrl", "http://127.0.0.1:${host!!.address.port}/").commit()
    }

    /** Logs in through the login screen; the app learns the membership from the server. */
    private fun login(member: Boolean = true) {
        // The account exists on the stub backend; for a member a subscription is granted there,
        // which the app learns at login.
        server.addUser("ann", "ann@example.com", "secret1")
        if (member) server.grantSubscription("ann", "google")
        val login = start(ActLogin::class.java)
        login.findViewById<EditText>(R.id.edtUsername).setText("ann")
        login.findViewById<EditText>(R.id.edtPassword).setText("secret1")
        login.findViewById<View>(R.id.txtLogin).performClick()
        // Login counts as done once it starts the next activity; that activity is not used, since
        // home() launches its own.
        TestSupport.waitUntil { shadowOf(login).nextStartedActivity != null }
    }

    private fun <T : android.app.Activity> start(cls: Class<T>): T =
        Robolectric.buildActivity(cls).also { controllers.add(it) }.setup().get()

    private fun home(member: Boolean = true): ActMain {
        val main = start(ActMain::class.java)
        TestSupport.waitUntil { main.supportFragmentManager.findFragmentById(R.id.fragContainerMain) is HomeFragment }
        // For a member, waits until the membership flag from the backend is stored, since the
        // download gate reads it.
        if (member) TestSupport.waitUntil { Prefs.getBoolean("isPremiumMember") }
        return main
    }

    /**
     * Depth-first with children taken from last to first; only shown TextViews whose whole text
     * matches count.
     */
    private fun find(v: View?, text: String): View? = when (v) {
        is TextView -> if (v.isShown && v.text.toString() == text) v else null
        is ViewGroup -> (v.childCount - 1 downTo 0).asSequence().mapNotNull { find(v.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    private fun tap(root: View, text: String) {
        TestSupport.waitUntil { find(root, text) != null }
        var v = find(root, text)!!
        // The text view itself is often not clickable, so this climbs to the nearest ancestor with
        // a click listener and clicks that.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        // Idling lets the click's fragment transactions and dialogs take effect before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Through the categories list, a category's programs, then the program. */
    private fun openProgram(main: ActMain, category: String, title: String): ProgramDetailsFragment {
        // The category list, a category's programs and then the program page on the main
        // container, each reached by its visible text.
        main.findViewById<View>(R.id.imgCategories).performClick()
        tap(main.window.decorView, category)
        tap(main.window.decorView, title)
        return main.supportFragmentManager.findFragmentById(R.id.fragContainerMain) as ProgramDetailsFragment
    }

    /** The latest dialog's title and message, then presses its button with the given text. */
    private fun answer(button: String): List<String> {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // The texts are read before the tap, because tapping a button dismisses the dialog.
        val texts = TestSupport.texts(d.window!!.decorView)
        tap(d.window!!.decorView, button)
        return texts
    }

    /** The app started again: its screens are rebuilt from what is stored and from Fetch. */
    private fun relaunch(): ActMain {
        // Every activity, login included, is destroyed, while the stored preferences and Fetch's
        // records stay, as on a real restart.
        controllers.forEach { it.pause().stop().destroy() }
        controllers.clear()
        return home()
    }

    /**
     * Only the children currently laid out in the list, in order.
     */
    private fun rows(list: View): List<View> = (0 until (list as ViewGroup).childCount).map { list.getChildAt(it) }

    /** What the system reports of MyService: running from its start until it stops. */
    private fun serviceRunning(running: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        val info = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, MyService::class.java) }
        // An empty list makes the service look stopped to the app.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(if (running) listOf(info) else emptyList())
    }

    /** The actions of the intents sent to MyService since the last call. */
    private fun serviceActions(): List<String> =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.map { it.action!! }.toList()

    /**
     * Files land under the app's external Downloads folder, one subfolder per program.
     */
    private fun dir(folder: String) = File(RuntimeEnvironment.getApplication().getExternalFilesDir("Downloads"), folder)

    /**
     * The stored download queue JSON; once a queued program is removed it reads "[]".
     */
    private fun queue() = Prefs.getString("DownloadQueueList", "")

    @Test
    fun memberDownloadsAProgramFromItsPage() {
        login()
        val main = home()
        val page = openProgram(main, "All Programs", "Vinyasa Foundations")
        val ivDownload = page.requireView().findViewById<View>(R.id.ivDownload)
        // Not downloaded yet, so the control starts in START.
        assertEquals("START", ivDownload.tag)
        // As a favourites reply with no body leaves it: no favourites stored.
        Prefs.remove("MYCLASSES")
        ivDownload.performClick()

        // COMPLETED only once every file has been written.
        TestSupport.waitUntil { ivDownload.tag == "COMPLETED" }
        // Every class but the free preview, under the program's folder.
        assertEquals(listOf("VID_10101.mp4", "VID_10102.mp4", "VID_10103.mp4"), dir("vinyasa-foundations").list()!!.sorted())
        assertTrue(dir("vinyasa-foundations").listFiles()!!.all { it.length() > 0 })
        // The queue now stores the program, under its id 101.
        assertTrue(queue().contains("\"programID\":101"))
        // The class rows show the state, and a started download makes the program a favourite.
        val rows = page.requireView().findViewById<ViewGroup>(R.id.rvClasses)
        // Row 0, the free preview, stays START while the other three are done.
        assertEquals(listOf("START", "COMPLETED", "COMPLETED", "COMPLETED"),
            (0 until rows.childCount).map { rows.getChildAt(it).findViewById<View>(R.id.ivDownloadStatus).tag })
        // The favourite reaches the backend later than the download finishes, hence the wait.
        TestSupport.waitUntil { server.getFavorites("ann").contains("101") }
    }

    @Test
    fun serviceRunsWhileADownloadIsDownloading() {
        // Holding keeps the download running until release, so the service is seen started before
        // it is stopped.
        holding = true
        videoHost()
        login()
        val ivDownload = openProgram(home(), "Meditation", "Breathwork Reset").requireView().findViewById<View>(R.id.ivDownload)
        ivDownload.performClick()
        val actions = ArrayList<String>()
        // serviceActions drains the recorded starts, so each call's actions are gathered into one
        // list.
        TestSupport.waitUntil { actions.addAll(serviceActions()); actions.isNotEmpty() }
        assertEquals("ACTION_START_FOREGROUND_SERVICE", actions[0])
        // Robolectric only records the start, so the service is built by hand and given the action
        // the app sent.
        val service = Robolectric.buildService(MyService::class.java, Intent().setAction(actions[0])).create().startCommand(0, 1)
        assertEquals("Downloading is running", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))
        // Tells the app its service is running, as the system would report while it is started.
        serviceRunning(true)

        release.countDown()
        // The stop action is sent once the held file finishes.
        TestSupport.waitUntil { actions.addAll(serviceActions()); actions.last() == "ACTION_STOP_FOREGROUND_SERVICE" }
        service.withIntent(Intent().setAction(actions.last())).startCommand(0, 2)
        // Stopping leaves the foreground and stops the service itself.
        assertTrue(shadowOf(service.get()).isForegroundStopped && shadowOf(service.get()).isStoppedBySelf)
        serviceRunning(false)
        // Recreated by the system after being killed, it is started with no intent.
        (service.get() as Service).onStartCommand(null, Service.START_FLAG_RETRY, 3)

        // Downloaded again from the same screen, it starts the service again.
        release = CountDownLatch(1)
        // The program is complete, so the first click asks to delete; the second starts a new
        // download, held by the new latch.
        ivDownload.performClick()
        answer("Delete")
        ivDownload.performClick()
        // Earlier actions are dropped so that only a start sent after the restart counts.
        actions.clear()
        TestSupport.waitUntil { actions.addAll(serviceActions()); actions.contains("ACTION_START_FOREGROUND_SERVICE") }
    }

    @Test
    fun cancelAndDeleteOnTheProgramPage() {
        holding = true
        videoHost()
        login()
        val view = openProgram(home(), "All Programs", "Vinyasa Foundations").requireView()
        val ivDownload = view.findViewById<View>(R.id.ivDownload)
        ivDownload.performClick()
        // All three files appear while each is held at half size.
        TestSupport.waitUntil { dir("vinyasa-foundations").list()?.size == 3 }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.rlProgress).visibility)
        // While downloading, the progress area is the control.
        view.findViewById<View>(R.id.rlProgress).performClick()
        assertEquals("This program is downloading to this device. Would you like to cancel this process and delete any downloaded files or continue downloading?",
            answer("Cancel Downloading")[0])
        // Cancelling deletes the partial files, resets the control to START and empties the queue.
        TestSupport.waitUntil { dir("vinyasa-foundations").list()!!.isEmpty() }
        assertEquals("START", ivDownload.tag)
        assertEquals("[]", queue())

        // Not held any more, so this download completes.
        holding = false
        ivDownload.performClick()
        TestSupport.waitUntil { ivDownload.tag == "COMPLETED" }
        assertEquals(3, dir("vinyasa-foundations").list()!!.size)
        // Now complete, so the click asks to delete.
        ivDownload.performClick()
        assertEquals("This program is downloaded on this device. Would you like to delete the downloaded files for this entire program or keep them on your device?",
            answer("Delete")[0])
        TestSupport.waitUntil { dir("vinyasa-foundations").list()!!.isEmpty() }
        assertEquals("START", ivDownload.tag)
        assertEquals("[]", queue())
    }

    @Test
    fun downloadsTabListsTheQueueWithItsStatesAndRetriesAndDeletes() {
        // Every file answers 500, so the download ends in ERROR.
        failing = true
        videoHost()
        login()
        val page = openProgram(home(), "Meditation", "Breathwork Reset")
        page.requireView().findViewById<View>(R.id.ivDownload).performClick()
        TestSupport.waitUntil { page.requireView().findViewById<View>(R.id.ivDownload).tag == "ERROR" }

        // Started again, the app shows the queue with the states Fetch keeps, on the tab and on favourites.
        val main = relaunch()
        // lnrDownload selects the downloads tab.
        main.findViewById<View>(R.id.lnrDownload).performClick()
        val list = main.findViewById<View>(R.id.recyDownload)
        TestSupport.waitUntil { rows(list).isNotEmpty() }
        // Exactly one queued program.
        val row = rows(list).single()
        assertTrue(find(row, "Breathwork Reset") != null)
        val status = row.findViewById<View>(R.id.downloadInclude).findViewById<View>(R.id.downloadStatusIcon)
        // A lambda, so each check reads the favourite row as the profile's class list currently
        // holds it.
        val favourite = { rows(main.findViewById(R.id.rcvMyClasses)).single().findViewById<View>(R.id.incDownload).findViewById<View>(R.id.ivDownloadStatus) }
        TestSupport.waitUntil { status.tag == "ERROR" && favourite().tag == "ERROR" }

        // The retry succeeds, but each file is held half way until release.
        failing = false
        holding = true
        status.performClick()
        // Tapping the error state shows this dialog, and OK restarts the download.
        assertEquals("This program encountered an error while downloading. Please try downloading it again.", answer("OK")[0])
        // The retry starts the service, which stops (closing Fetch's instance) once the download is done.
        TestSupport.waitUntil { serviceActions().contains("ACTION_START_FOREGROUND_SERVICE") }
        // Reported as running while the retry downloads, as the system would.
        serviceRunning(true)
        release.countDown()
        TestSupport.waitUntil { status.tag == "COMPLETED" && favourite().tag == "COMPLETED" }
        // Once done, the stop action is sent.
        TestSupport.waitUntil { serviceActions().contains("ACTION_STOP_FOREGROUND_SERVICE") }

        status.performClick()
        // For this program's row the delete dialog uses the single class wording.
        assertEquals("This class is downloaded on this device. Would you like to delete the downloaded file for this class or keep it on your device?",
            answer("Delete")[0])
        TestSupport.waitUntil { dir("breathwork-reset").list()!!.isEmpty() }
        // With the queue empty the list is hidden.
        assertEquals(View.GONE, list.visibility)
        assertEquals("[]", queue())
    }

    @Test
    fun deleteOnAFavouriteRemovesItsFiles() {
        login()
        val ivDownload = openProgram(home(), "Meditation", "Breathwork Reset").requireView().findViewById<View>(R.id.ivDownload)
        ivDownload.performClick()
        // Also waits for the program id among the stored favourites, so the profile tab has a row
        // after the relaunch.
        TestSupport.waitUntil { ivDownload.tag == "COMPLETED" && Prefs.getString("MYCLASSES", "").contains("108") }
        val main = relaunch()
        // lnrUser selects the profile tab, which lists the favourites.
        main.findViewById<View>(R.id.lnrUser).performClick()
        val status = { rows(main.findViewById(R.id.rcvMyClasses)).single().findViewById<View>(R.id.incDownload).findViewById<View>(R.id.ivDownloadStatus) }
        TestSupport.waitUntil { status().tag == "COMPLETED" }
        status().performClick()
        // The positive button is the delete choice, as the emptied folder below shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitUntil { dir("breathwork-reset").list()!!.isEmpty() }
        assertEquals("[]", queue())
    }

    @Test
    fun downloadsTabBarShowsTheClassProgressOnEachEvent() {
        // A 12 KB file in three parts, the 2nd and 3rd once let go: each is a progress event.
        val gates = List(2) { CountDownLatch(1) }
        host = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                ex.sendResponseHeaders(200, 12288)
                // An already open latch sends the first part at once; each gate then lets one more
                // 4096-byte part through.
                for (gate in listOf(CountDownLatch(0)) + gates) {
                    gate.await(30, TimeUnit.SECONDS)
                    ex.responseBody.write(ByteArray(4096))
                    ex.responseBody.flush()
                }
                ex.close()
            }
            start()
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("videoUrl", "http://127.0.0.1:${host!!.address.port}/").commit()
        login()
        openProgram(home(), "Meditation", "Breathwork Reset").requireView().findViewById<View>(R.id.ivDownload).performClick()
        // The first third written: 4096 of 12288 bytes.
        TestSupport.waitUntil { File(dir("breathwork-reset"), "VID_10801.mp4").length() == 4096L }

        // The tab shows the class at 33 %; an event shows the class as it stood before it: 33, then 66.
        val main = relaunch()
        main.findViewById<View>(R.id.lnrDownload).performClick()
        val bar = main.findViewById<ProgressBar>(R.id.progressDownload)
        for ((gate, shown) in gates.zip(listOf(33, 66))) {
            // Advances the main looper's clock 2.1 s before each release, so timed work posted on
            // it runs first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
            gate.countDown()
            // Percentages are whole numbers: 4096 / 12288 gives 33 and 8192 / 12288 gives 66.
            TestSupport.waitUntil { bar.progress >= shown }
            assertEquals(shown, bar.progress)
        }
    }

    @Test
    fun nonMembersAreAskedToJoinAndSeeNoDownloads() {
        // No login, so no membership is awaited.
        val main = home(member = false)
        main.findViewById<View>(R.id.lnrDownload).performClick()
        // A non-member's downloads list is hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.recyDownload).visibility)
        tap(main.window.decorView, "Start Your Practice")
        // The button moves the pager to page 1, the profile page.
        assertEquals(1, main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).currentItem)

        openProgram(main, "All Programs", "Hatha Basics").requireView().findViewById<View>(R.id.ivDownload).performClick()
        assertEquals(listOf("Never be without Lotus Flow!", "Become a premium member to download classes to your device."),
            answer("Not Now").take(2))
        // Nothing is queued for a non-member.
        assertEquals("", queue())
    }

    @Test
    fun gateAsksForNetworkThenWifiThenStorage() {
        login()
        val ivDownload = openProgram(home(), "All Programs", "Vinyasa Foundations").requireView().findViewById<View>(R.id.ivDownload)
        // With no network, the dialog's second text is the one checked.
        network(null)
        ivDownload.performClick()
        assertEquals("No internet connection detected. Please connect to the internet to enable video downloading.", answer("OK")[1])
        // On mobile data the app first asks about Wi-Fi, and No stops there.
        network(ConnectivityManager.TYPE_MOBILE)
        ivDownload.performClick()
        assertEquals("Not Connected to WiFi", answer("No")[0])
        assertEquals("", queue())
        // A program needs more than 5 GB free, a single class 1 GB.
        storage(4_000_000_000L)
        // Still on mobile, so Yes passes the Wi-Fi prompt; 4 GB is below a program's need, so the
        // storage alert follows.
        ivDownload.performClick()
        answer("Yes")
        assertEquals("Storage Alert", answer("Ok")[0])
        assertEquals("", queue())
        // The true flag takes the single class threshold: 4 GB is enough, 900 MB is not.
        assertTrue(AppHelper.hasEnoughStorage(true))
        storage(900_000_000L)
        assertFalse(AppHelper.hasEnoughStorage(true))
        storage(8_000_000_000L)
        // Back at 8 GB, the program downloads once the Wi-Fi prompt is answered.
        ivDownload.performClick()
        answer("Yes")
        TestSupport.waitUntil { ivDownload.tag == "COMPLETED" }
    }

    @Test
    fun bundleShowsTheAverageOfItsNonPreviewClasses() {
        holding = true
        // Every file but VID_10101 is held; that one arrives whole.
        videoHost(whole = "10101")
        login()
        openProgram(home(), "All Programs", "Vinyasa Foundations").requireView().findViewById<View>(R.id.ivDownload).performClick()
        val files = listOf("VID_10101.mp4", "VID_10102.mp4", "VID_10103.mp4").map { File(dir("vinyasa-foundations"), it) }
        // One file whole and two at half: 8192, 4096 and 4096 bytes.
        TestSupport.waitUntil { files.map { it.length() } == listOf(8192L, 4096L, 4096L) }

        // Reopened, the page and the tab take the states from Fetch: (100 + 50 + 50) / 3, the preview left out.
        val view = openProgram(relaunch(), "All Programs", "Vinyasa Foundations").requireView()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.rlProgress).visibility)
        // Integer division makes (100 + 50 + 50) / 3 come out as 66.
        assertEquals(66, view.findViewById<ProgressBar>(R.id.pbDownload).progress)
        val main = relaunch()
        main.findViewById<View>(R.id.lnrDownload).performClick()
        val list = main.findViewById<View>(R.id.recyDownload)
        TestSupport.waitUntil { rows(list).isNotEmpty() }
        val row = rows(list).single().findViewById<View>(R.id.downloadInclude)
        assertEquals(66, row.findViewById<ProgressBar>(R.id.downloadProgress).progress)

        // Cancelled on the tab, the downloads and their files go, and the program leaves the queue.
        row.findViewById<View>(R.id.progressLayout).performClick()
        assertEquals("This program is downloading to this device. Would you like to cancel this process and delete any downloaded files or continue downloading?",
            answer("Cancel Downloading")[0])
        TestSupport.waitUntil { dir("vinyasa-foundations").list()!!.isEmpty() }
        // With the queue empty the list is hidden again.
        assertEquals(View.GONE, list.visibility)
        assertEquals("[]", queue())
    }

    @Test
    fun tabShowsQueuedBundlesNotStartedOrWithoutPaidClassesReadyToStart() {
        login()
        home()
        // Queued before any class has a state, a bundle of previews alone, a program of no classes.
        val vinyasa = Browse.catalogue().categories.flatMap { it.programs }.first { it.programTitle == "Vinyasa Foundations" }
        // The same program under id 1 with only its free preview classes.
        val previews = vinyasa.copy(programID = 1, classes = ArrayList(vinyasa.classes.filter { it.freePreview }))
        // Written straight into the queue before the relaunch, so Fetch holds no state for any of
        // its classes.
        Prefs.putString("DownloadQueueList", Gson().toJson(listOf(vinyasa, previews, Program(programID = 2))))
        val main = relaunch()
        main.findViewById<View>(R.id.lnrDownload).performClick()
        val list = main.findViewById<RecyclerView>(R.id.recyDownload)
        // One row per queued program.
        TestSupport.waitUntil { list.adapter?.itemCount == 3 }
        val states = (0..2).map { Browse.item(list, it).findViewById<View>(R.id.downloadInclude).findViewById<View>(R.id.downloadStatusIcon) }
            .map { it.tag to it.visibility }
        // The first two rows both offer START.
        assertEquals(listOf("START" to View.VISIBLE, "START" to View.VISIBLE), states.take(2))
    }

    @Test
    fun failedClassShowsErrorAndRestarts() {
        failing = true
        videoHost()
        login()
        val view = openProgram(home(), "Meditation", "Breathwork Reset").requireView()
        val ivDownload = view.findViewById<View>(R.id.ivDownload)
        ivDownload.performClick()
        // Every request answers 500, so the download ends in ERROR.
        TestSupport.waitUntil { ivDownload.tag == "ERROR" }
        // The progress area is hidden on error.
        assertEquals(View.GONE, view.findViewById<View>(R.id.rlProgress).visibility)
        failing = false
        // A click on ERROR restarts the download.
        ivDownload.performClick()
        TestSupport.waitUntil { ivDownload.tag == "COMPLETED" }
        // After the retry the whole 8192-byte file is written.
        assertEquals(8192L, File(dir("breathwork-reset"), "VID_10801.mp4").length())
    }
}
