/*
 * Robolectric tests that drive the real activities against a stub BackendServer, started fresh for
 * each test. Screens are opened with start, follow or waitAndFollow, which record every controller
 * so tearDown can destroy them before the server stops. Replies arrive asynchronously, so any
 * check on their effects goes through TestSupport.waitUntil instead of asserting right after a
 * click. Prefs hold across the steps of one test, and setUp marks the email screen as seen, so
 * ActMain goes straight to its catalogue unless a test clears that flag.
 */
package com.welsalia.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.FrameLayout
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.pixplicity.easyprefs.library.Prefs
import com.welsalia.app.activities.ActEmailCollection
import com.welsalia.app.activities.ActLogin
import com.welsalia.app.activities.ActMain
import com.welsalia.app.activities.ActRegistration
import com.welsalia.app.adapters.FavoriteProgramAdapter
import com.welsalia.app.activities.CompletedClassesCallback
import com.welsalia.app.activities.TotalTreesCallback
import com.welsalia.app.api.WebAPIClient
import com.welsalia.app.events.model.ClassesUpdatedEvent
import com.welsalia.app.fragments.HomeFragment
import com.welsalia.app.frameworks.GetCompletedClassesResponse
import com.welsalia.app.frameworks.Program
import com.welsalia.app.profile.ProfileFragment
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.greenrobot.eventbus.Subscribe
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.Response
import stubs.server.BackendServer

/** The email screen, log in, register, the profile page and log out. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    private lateinit var server: BackendServer
    /**
     * Every activity controller started in a test, in start order.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        server = TestSupport.startServer()
        // Without this, every start of ActMain would finish into the email screen.
        Prefs.putString("IS_EMAIL_VIEW_VISIBLE", "1")
    }

    @After
    fun tearDown() {
        // Reverse order destroys the later screens first; screens that already destroyed
        // themselves are skipped, because destroying them twice would fail.
        controllers.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server.stop()
    }

    /**
     * setup() runs create, start and resume, so the views are ready when the activity is returned.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { controllers.add(it) }.setup().get()

    /** Starts the activity that [from] asked for, as the system does. */
    private fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        // nextStartedActivity removes the intent from the shadow's queue, so each started activity
        // can be followed only once.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return start(cls, intent)
    }

    /** Waits for [from] to start [cls] and starts it. */
    private fun <T : Activity> waitAndFollow(from: Activity, cls: Class<T>): T {
        var intent: Intent? = null
        // This polls because the intent is started from a network callback, not during the click.
        TestSupport.waitUntil { intent = shadowOf(from).nextStartedActivity; intent != null }
        assertEquals(cls.name, intent!!.component!!.className)
        return start(cls, intent)
    }

    /** The launcher with its home screen, on the profile tab. */
    private fun openProfile(main: ActMain = start(ActMain::class.java)): Pair<ActMain, ProfileFragment> {
        // HomeFragment appears only after the catalogue request has finished.
        TestSupport.waitUntil { main.supportFragmentManager.findFragmentById(R.id.fragContainerMain) is HomeFragment }
        // This switches the home screen to its profile tab.
        main.findViewById<View>(R.id.lnrUser).performClick()
        val home = main.supportFragmentManager.findFragmentById(R.id.fragContainerMain) as HomeFragment
        // single() fails the test if the profile fragment is missing or was added twice.
        val profile = home.childFragmentManager.fragments.filterIsInstance<ProfileFragment>().single()
        TestSupport.waitUntil { profile.view != null }
        return main to profile
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun texts(fragment: ProfileFragment) = TestSupport.texts(fragment.view)

    private fun online(on: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Sets every network that the shadow ConnectivityManager reports to connected or
        // disconnected.
        for (info in cm.allNetworkInfo) shadowOf(info).setConnectionStatus(if (on) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED)
    }

    /** As the server's own user would have it from another device: a completed class and a favourite. */
    private fun seedUser(member: Boolean) {
        // The user exists only on the server, so the app can learn this data only through the
        // login chain.
        server.addUser("ana", "ana@example.com", "secret")
        if (member) server.grantSubscription("ana", "google")
        val token = server.login("ana", "secret")
        val json = MediaType.parse("application/json")
        // One completed class and two favourite program ids, posted straight over HTTP with the
        // user's own token rather than through the app.
        for ((path, body) in listOf("wp-json/wp/v2/user/classes" to """{"videoID":"10301","plantaTree":true}""",
                "wp-json/wp/v2/user/favorites" to """{"favorites":["103","105"]}""")) {
            // execute() is synchronous, so both records are stored before logIn starts.
            OkHttpClient().newCall(Request.Builder().url(server.baseUrl + path).header("Authorization", "Bearer $token")
                .post(RequestBody.create(json, body)).build()).execute().close()
        }
    }

    /** Signs in from the profile page; gives the launcher the login chain ends in. */
    private fun logIn(): ActMain {
        val (main, profile) = openProfile()
        profile.requireView().findViewById<View>(R.id.txtLoginLogout).performClick()
        val login = follow(main, ActLogin::class.java)
        type(login, R.id.edtUsername, "ana")
        type(login, R.id.edtPassword, "secret")
        login.findViewById<View>(R.id.txtLogin).performClick()
        // waitAndFollow is needed because ActMain is started only after the whole login chain has
        // finished.
        return waitAndFollow(login, ActMain::class.java)
    }

    @Test
    fun emailScreenValidatesThenSubmitsToMailingList() {
        // Clearing the flag makes ActMain open the email screen and finish.
        Prefs.putString("IS_EMAIL_VIEW_VISIBLE", "")
        val email = follow(start(ActMain::class.java), ActEmailCollection::class.java)
        val submit = email.findViewById<View>(R.id.tvEmailSubmit)
        // Each case fills one more field, so each click should give exactly one validation
        // message.
        for ((fname, address, message) in listOf(Triple("", "", R.string.empty_first_name),
                Triple("Ana", "", R.string.empty_email_address), Triple("Ana", "ana@", R.string.invalid_email_message))) {
            ShadowToast.reset()
            type(email, R.id.etfname, fname)
            type(email, R.id.edtEmail, address)
            submit.performClick()
            TestSupport.waitUntil { ShadowToast.shownToastCount() > 0 }
            // A single toast shows that the checks stopped at the first failure.
            assertEquals(1, ShadowToast.shownToastCount())
            assertEquals(email.getString(message), ShadowToast.getTextOfLatestToast())
        }
        // Offline: the internet toast, and the loader closes again.
        online(false)
        type(email, R.id.edtEmail, "ana@example.com")
        submit.performClick()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == email.getString(R.string.internet_string) }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        online(true)
        // Nothing reached the server while the device was offline.
        assertTrue(server.mailingListSignups.isEmpty())

        submit.performClick()
        // The loader shows at the moment of the click, before any reply.
        val loader = ShadowDialog.getLatestDialog()
        assertTrue(loader.isShowing)
        waitAndFollow(email, ActMain::class.java)
        // The server records the signup fields exactly as the screen sent them.
        assertEquals(listOf(mapOf("fname" to "Ana", "email" to "ana@example.com", "list" to "3", "tag" to "AppEmailCollectAndroid")),
            server.mailingListSignups)
        assertEquals("submittedEmail", FirebaseAnalytics.getInstance(email).loggedEvents.last().name)
        assertFalse(loader.isShowing)
        // The email screen finishes itself once it has opened ActMain.
        assertTrue(email.isFinishing)
    }

    @Test
    fun logInFillsTokenCompletedClassesFavouritesAndTrees() {
        seedUser(member = false)
        val home = logIn()

        // The token's value is made by the server, so the test checks only that it is not empty.
        assertTrue(Prefs.getString("JWT_TOKEN", "").isNotEmpty())
        assertEquals("ana", Prefs.getString("USER_NAME", ""))
        // This key and the next two are each filled by one step of the chain: completed classes,
        // favourites and trees. The seeded ids come back as JSON arrays.
        assertEquals("[\"10301\"]", Prefs.getString("COMPLETED_CLASSES", ""))
        assertEquals("[\"103\",\"105\"]", Prefs.getString("MYCLASSES", ""))
        assertEquals("1", Prefs.getString("USER_TOTAL_TREE_PLANTED", ""))
        // Proves that navigateToHome cleared the task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, home.intent.flags)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun logInRefusesEmptyFieldsAndShowsServersMessageForWrongPassword() {
        server.addUser("ana", "ana@example.com", "secret")
        val (main, profile) = openProfile()
        profile.requireView().findViewById<View>(R.id.txtLoginLogout).performClick()
        val login = follow(main, ActLogin::class.java)
        // With both fields empty, only the username message shows.
        login.findViewById<View>(R.id.txtLogin).performClick()
        assertEquals("Please enter your username.", ShadowToast.getTextOfLatestToast())
        type(login, R.id.edtUsername, "ana")
        login.findViewById<View>(R.id.txtLogin).performClick()
        assertEquals("Please enter your password.", ShadowToast.getTextOfLatestToast())

        type(login, R.id.edtPassword, "wrong")
        login.findViewById<View>(R.id.txtLogin).performClick()
        // The loader opens as soon as the request is sent.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        TestSupport.waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        // This text comes from the 403 error body, not from the app.
        assertEquals("The password you entered for the username ana is incorrect.", ShadowToast.getTextOfLatestToast())
        // A refused sign-in stores no token and leaves the login screen open.
        assertEquals("", Prefs.getString("JWT_TOKEN", ""))
        assertFalse(login.isFinishing)

        // A tree total the server refuses ends the chain with the loader closed.
        login.showsignInLoader("Signing In")
        // Response.error builds a 500 without any HTTP call, so only this callback runs; the
        // loader was reopened first so that its closing can be seen.
        TotalTreesCallback(login).onResponse(null, Response.error(500, ResponseBody.create(null, "")))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun offlineRequestIsAnsweredFromTheCache() {
        // Uses the app's own client, so its response cache is what gets tested.
        val api = WebAPIClient.create(RuntimeEnvironment.getApplication()).api
        // The first call, made online, fills the cache.
        assertEquals("0", api.getTotalTreesPlanted().execute().body()!!.total)
        online(false)
        val cached = api.getTotalTreesPlanted().execute()
        assertEquals("0", cached.body()!!.total)
        // A null networkResponse means OkHttp served the reply from its cache alone.
        assertNull(cached.raw().networkResponse())
    }

    @Test
    fun registerThenLogIn() {
        val (main, profile) = openProfile()
        profile.requireView().findViewById<View>(R.id.txtRegisterSubscribe).performClick()
        val registration = follow(main, ActRegistration::class.java)
        type(registration, R.id.edtUsername, "ana")
        type(registration, R.id.edtEmail, "ana@example.com")
        type(registration, R.id.edtPassword, "secret")
        registration.findViewById<View>(R.id.txtRegister).performClick()
        // On success, registration opens the login screen.
        val login = waitAndFollow(registration, ActLogin::class.java)
        assertEquals("User 'ana' Registration was Successful", ShadowToast.getTextOfLatestToast())

        // The same name again: the server's message.
        val again = start(ActRegistration::class.java)
        type(again, R.id.edtUsername, "ana")
        type(again, R.id.edtEmail, "other@example.com")
        type(again, R.id.edtPassword, "secret")
        again.findViewById<View>(R.id.txtRegister).performClick()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "Sorry, that username already exists!" }

        // The login screen opened by the first registration is still usable after the second
        // attempt.
        type(login, R.id.edtUsername, "ana")
        type(login, R.id.edtPassword, "secret")
        login.findViewById<View>(R.id.txtLogin).performClick()
        waitAndFollow(login, ActMain::class.java)
        assertEquals("ana", Prefs.getString("USER_NAME", ""))
    }

    @Test
    fun profileSignedOutOffersSignInAndItsLogOutKeepsTheCatalogue() {
        val (main, profile) = openProfile()
        val shown = texts(profile)
        // The signed-out profile shows the sign-in prompt and the non-premium block.
        assertTrue(shown.containsAll(listOf("Start Your Practice", "Sign In", main.getString(R.string.sign_in_hint))))
        assertEquals(View.VISIBLE, profile.requireView().findViewById<View>(R.id.layoutNonPremium).visibility)
        assertEquals(View.GONE, profile.requireView().findViewById<View>(R.id.layoutPremium).visibility)

        // The logout icon shows on the signed-out page too.
        profile.requireView().findViewById<View>(R.id.imgLogout).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.txtLogoutConfirm).performClick()
        // The catalogue written at launch survives logout.
        assertTrue(Prefs.getString("ALL_CATEGORY_DATA", "").contains("Free For All"))
        // The email-screen flag survives too, so ActMain does not show that screen again.
        assertEquals("1", Prefs.getString("IS_EMAIL_VIEW_VISIBLE", ""))
    }

    @Test
    fun profileSignedInShowsTreesAndMyClasses() {
        seedUser(member = true)
        // logIn gives back the new ActMain, and openProfile reuses it.
        val (_, profile) = openProfile(logIn())
        // Favourites load asynchronously, so the test waits for the last expected title.
        TestSupport.waitUntil { texts(profile).contains("Hatha Basics") }
        val shown = texts(profile)
        assertTrue(shown.containsAll(listOf("Subscribe Now", "Log Out", "You have planted 1 tree", "Morning Meditation")))
        assertTrue(shown.indexOf("Morning Meditation") < shown.indexOf("Hatha Basics"))
        assertEquals(View.GONE, profile.requireView().findViewById<View>(R.id.layoutNonPremium).visibility)
    }

    @Test
    fun profileOfAMemberWithNoFavouritesStoredSaysNoClasses() {
        // The member flag is set with no favourites stored and no sign-in.
        Prefs.putBoolean("isPremiumMember", true)
        val (main, profile) = openProfile()
        assertTrue(texts(profile).contains(main.getString(R.string.no_classes)))
    }

    @Test
    fun removeFavouriteUpdatesMyClassesAndServer() {
        seedUser(member = true)
        val (_, profile) = openProfile(logIn())
        TestSupport.waitUntil { texts(profile).contains("Hatha Basics") }
        val list = profile.requireView().findViewById<RecyclerView>(R.id.rcvMyClasses)
        // Position 0 is the first favourite row; tapping its actionView removes that favourite.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.actionView).performClick()

        // Prefs change right away on the click; the server and the list change later, hence the
        // waits.
        assertEquals("[\"105\"]", Prefs.getString("MYCLASSES", ""))
        TestSupport.waitUntil { server.getFavorites("ana") == listOf("105") }
        TestSupport.waitUntil { !texts(profile).contains("Morning Meditation") }
    }

    @Test
    fun favouriteRowsTakeABundleWithoutPaidClassesAndAProgramWithoutClasses() {
        val (main, profile) = openProfile()
        // One bundle program and one plain program, neither with any classes.
        val programs = arrayListOf(Program(programTitle = "Bundle", programTypeBundle = true), Program(programTitle = "Single"))
        val adapter = FavoriteProgramAdapter(main, programs, profile, null) {}
        // Holders are created and bound by hand, outside any RecyclerView, with a bare FrameLayout
        // as the parent.
        val rows = programs.indices.map { adapter.onCreateViewHolder(FrameLayout(main), it).also { h -> adapter.onBindViewHolder(h, it) }.itemView }
        assertEquals(listOf("Bundle", "Single"), rows.map { it.findViewById<TextView>(R.id.titleView).text.toString() })
        // The test checks the download icon's tag, not its drawable.
        assertEquals("START", rows[0].findViewById<View>(R.id.incDownload).findViewById<View>(R.id.ivDownloadStatus).tag)
    }

    /**
     * Registered on greenrobot's default bus, the one the app's EventBus wraps, so it receives the
     * app's posts.
     */
    class EventCatcher {
        val events = ArrayList<ClassesUpdatedEvent>()

        @Subscribe
        fun onEvent(event: ClassesUpdatedEvent) {
            events.add(event)
        }
    }

    @Test
    fun logOutKeepsFourKeysAndPostsClassesUpdated() {
        seedUser(member = true)
        val (_, profile) = openProfile(logIn())
        TestSupport.waitUntil { texts(profile).contains("Hatha Basics") }
        // Values captured before logout, to compare after it.
        val kept = listOf("IS_EMAIL_VIEW_VISIBLE", "IS_FIRST_TIME_PHYSICIAN_MESSAGE", "ALL_CATEGORY_DATA", "COMPLETED_CLASSES")
            .associateWith { Prefs.getString(it, "") }
        val catcher = EventCatcher()
        org.greenrobot.eventbus.EventBus.getDefault().register(catcher)
        // finally unregisters the catcher even when an assertion fails, so it does not leak into
        // later tests.
        try {
            profile.requireView().findViewById<View>(R.id.txtLoginLogout).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.findViewById<TextView>(R.id.txtLogoutMessage).text.startsWith("Do you want to log out user ana?"))
            dialog.findViewById<View>(R.id.txtLogoutConfirm).performClick()

            // Exactly one ClassesUpdatedEvent per logout.
            assertEquals(1, catcher.events.size)
            assertEquals(kept, kept.keys.associateWith { Prefs.getString(it, "") })
            for (key in listOf("JWT_TOKEN", "USER_NAME", "MYCLASSES", "USER_TOTAL_TREE_PLANTED", "isPremiumMember")) {
                // contains() checks that each key was removed, not merely blanked.
                assertFalse(key, Prefs.getPreferences().contains(key))
            }
            assertTrue(texts(profile).containsAll(listOf("Start Your Practice", "Sign In")))
        } finally {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(catcher)
        }
    }

    @Test
    fun completedClassesReconcileLongerListWins() {
        server.addUser("ana", "ana@example.com", "secret")
        // The token is stored by hand so that the callback's uploads are authorised without the
        // login screen.
        Prefs.putString("JWT_TOKEN", server.login("ana", "secret"))
        val login = start(ActLogin::class.java)
        // Builds a success reply and hands it straight to the callback, skipping the GET.
        fun reply(vararg server: String) =
            CompletedClassesCallback(login).onResponse(null, Response.success(GetCompletedClassesResponse(server.toList())))

        // Nothing stored: the server's list is written as is.
        reply("10301")
        assertEquals("[\"10301\"]", Prefs.getString("COMPLETED_CLASSES", ""))
        // The server's list is longer: it replaces the stored one.
        reply("10301", "10501")
        assertEquals("[\"10301\",\"10501\"]", Prefs.getString("COMPLETED_CLASSES", ""))
        // The same length: the stored list stays.
        reply("10701", "10801")
        assertEquals("[\"10301\",\"10501\"]", Prefs.getString("COMPLETED_CLASSES", ""))
        // The stored list is longer: each stored class is sent back.
        reply("10301")
        // The stored classes are uploaded asynchronously, so the test waits for the server to hold
        // both.
        TestSupport.waitUntil { server.getCompletedClasses("ana") == listOf("10301", "10501") }
        assertEquals("[\"10301\",\"10501\"]", Prefs.getString("COMPLETED_CLASSES", ""))
    }
}
