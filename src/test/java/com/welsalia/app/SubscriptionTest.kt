/*
 * Exercises the membership check that opening the category list runs, under Robolectric, against a
 * BackendServer holding user ana. BillingProcessor and PurchasingService record the requests made
 * to them. Results land in Prefs: isPremiumMember, lastFailureDateKey (a grace deadline in epoch
 * ms, 0 when none), numberOfOpens and the two price strings; tests poll these and then inspect
 * dialogs, toasts and the receipts the server received. setUp logs ana in, so every check carries
 * a token; openCategories relaunches ActMain to run a fresh check, while
 * home(...).fetchSubscriptionStatus() reruns it on the same screen. The static flags
 * App.fcmEnabled and App.logEnabled pick the store path.
 */
package com.welsalia.app

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.RequestId
import com.anjlab.android.iab.v3.BillingProcessor
import com.google.firebase.messaging.FirebaseMessaging
import com.pixplicity.easyprefs.library.Prefs
import com.welsalia.app.activities.ActLogin
import com.welsalia.app.activities.ActMain
import com.welsalia.app.activities.ActSubscription
import com.welsalia.app.category.AllCategoryFragment
import com.welsalia.app.fragments.HomeFragment
import com.welsalia.app.helper.AppHelper
import com.welsalia.app.helper.BillingConfig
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendServer

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {

    private lateinit var server: BackendServer
    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        server = TestSupport.startServer()
        // Resets BillingProcessor's static state, so prices, requests and purchases from an
        // earlier test do not carry over.
        BillingProcessor.resetForTest()
        Prefs.putString("IS_EMAIL_VIEW_VISIBLE", "1")
        // Set as already seen, like the email flag.
        Prefs.putString("IS_FIRST_TIME_PHYSICIAN_MESSAGE", "1")
        // ana has no subscription until a test grants one.
        server.addUser("ana", "ana@example.com", "secret")
        logIn()
    }

    /** Signs in on the log-in screen; its chain ends by finishing it. */
    private fun logIn() {
        val login = Robolectric.buildActivity(ActLogin::class.java).setup().get()
        login.findViewById<EditText>(R.id.edtUsername).setText("ana")
        login.findViewById<EditText>(R.id.edtPassword).setText("secret")
        login.findViewById<View>(R.id.txtLogin).performClick()
        // Finishing is the last step of the log-in chain, so the token is in place once this
        // returns.
        TestSupport.waitUntil { login.isFinishing }
    }

    @After
    fun tearDown() {
        // These statics outlive the test, so they are put back to true and false for the next one.
        App.fcmEnabled = true
        App.logEnabled = false
        controllers.forEach { it.pause().stop().destroy() }
        server.stop()
    }

    /** The launcher up to the category list, whose opening runs the membership check. */
    private fun openCategories(): ActivityController<ActMain> {
        // Earlier launchers are closed first, so only the new ActMain runs the check, and its
        // fresh creation triggers the check again.
        controllers.forEach { it.pause().stop().destroy() }
        controllers.clear()
        val controller = Robolectric.buildActivity(ActMain::class.java).setup()
        controllers.add(controller)
        // The category fragment appearing is the sign that the check has been started.
        TestSupport.waitUntil { categories(controller.get()) != null }
        return controller
    }

    private fun home(controller: ActivityController<ActMain>) =
        controller.get().supportFragmentManager.findFragmentById(R.id.fragContainerMain) as HomeFragment

    /**
     * AllCategoryFragment sits in the child manager of HomeFragment's first child; any level still
     * missing gives null.
     */
    private fun categories(main: ActMain): AllCategoryFragment? =
        (main.supportFragmentManager.findFragmentById(R.id.fragContainerMain) as? HomeFragment)
            ?.childFragmentManager?.fragments?.firstOrNull()?.childFragmentManager?.fragments
            ?.filterIsInstance<AllCategoryFragment>()?.firstOrNull()

    @Test
    fun statusCheckMakesGrantedUserMemberAndLapsedOneLosesPremiumAfterGrace() {
        server.grantSubscription("ana", "google")
        openCategories()
        // A subscription granted on the server becomes isPremiumMember in Prefs.
        TestSupport.waitUntil { Prefs.getBoolean("isPremiumMember") }
        // With no local purchase, the single receipt posted is the string "null".
        assertEquals("null", server.receivedReceipts.single()["receipt"])
        // With no prices reported by BillingProcessor, the stored monthly and yearly prices are
        // these literals.
        assertEquals("\$13.99", Prefs.getString("MONTHLY_PRODUCT_ID", ""))
        assertEquals("\$119.99", Prefs.getString("YEARLY_PRODUCT_ID", ""))
        // The first open counts as 1.
        assertEquals(1, Prefs.getInt("numberOfOpens"))

        server.revokeSubscription("ana")
        openCategories()
        // The first check after the lapse sets a deadline in the future and keeps premium.
        TestSupport.waitUntil { Prefs.getLong("lastFailureDateKey") > System.currentTimeMillis() }
        assertTrue(Prefs.getBoolean("isPremiumMember"))
        // 48 hours later
        Prefs.putLong("lastFailureDateKey", Prefs.getLong("lastFailureDateKey") - HOURS_48)
        openCategories()
        TestSupport.waitUntil { !Prefs.getBoolean("isPremiumMember") }
        // Losing premium shows the expiry dialog.
        assertEquals("Subscription Expired", (ShadowDialog.getLatestDialog() as MaterialDialog).titleView.text.toString())
    }

    @Test
    fun subscribeScreenShowsPricesStaysUnpaidAndPostsRecordedPurchase() {
        // Prices that BillingProcessor reports for the two SKUs; they replace the literals in
        // Prefs.
        BillingProcessor.setSkuPriceForTest("41327", "\$9.99")
        BillingProcessor.setSkuPriceForTest("413270", "\$89.99")
        val controller = openCategories()
        val main = controller.get()
        // The yearly price reaching Prefs shows that the prices have been read.
        TestSupport.waitUntil { Prefs.getString("YEARLY_PRODUCT_ID", "") == "\$89.99" }
        main.findViewById<View>(R.id.lnrUser).performClick()
        main.findViewById<View>(R.id.txtRegisterSubscribe).performClick()
        // The subscribe button starts ActSubscription for a result. The request is captured and
        // the screen is built from its intent, with main paused and stopped in between.
        val request = shadowOf(main).nextStartedActivityForResult
        controller.pause().stop()
        val subscription = Robolectric.buildActivity(ActSubscription::class.java, request.intent).setup()
        controllers.add(subscription)
        val screen = subscription.get()
        // Both prices appear somewhere among the screen's texts.
        assertTrue(TestSupport.texts(screen.window.decorView).containsAll(listOf("\$9.99", "\$89.99")))

        screen.findViewById<View>(R.id.txtSubscribeMonthly).performClick()
        screen.findViewById<View>(R.id.txtSubscribeYearly).performClick()
        // Each button asks BillingProcessor to subscribe to its SKU, monthly then yearly. Nothing
        // is bought, so the screen stays open and the only receipt is the one from opening the
        // categories.
        TestSupport.waitUntil { BillingProcessor.subscribeRequests == listOf("41327", "413270") }
        assertFalse(screen.isFinishing)
        assertEquals(1, server.receivedReceipts.size)
        assertFalse(Prefs.getBoolean("isPremiumMember"))

        // The server accepts the receipt; the screen reads the status again
        server.grantSubscription("ana", "google")
        // Completing the purchase makes the screen post a receipt containing the order id, read
        // the status again and finish with RESULT_OK.
        val details = BillingProcessor.recordPurchaseForTest("41327")
        TestSupport.waitUntil { screen.isFinishing }
        assertTrue(server.receivedReceipts.last()["receipt"]!!.contains(details.orderId))
        assertTrue(Prefs.getBoolean("isPremiumMember"))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // main is restarted and handed the result, as on a return from the screen; RESULT_OK shows
        // a Success dialog.
        controller.start()
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Success"))
    }

    @Test
    fun pushTopicFollowsMembership() {
        // A set that is cleared before each App.onCreate, so only that start's topic is in it.
        val topics = FirebaseMessaging.getInstance().subscribedTopics
        val app = RuntimeEnvironment.getApplication() as App
        topics.clear()
        // Running onCreate again repeats the start-up topic choice; a non-member gets only
        // freeUser.
        app.onCreate()
        TestSupport.waitUntil { topics.isNotEmpty() }
        assertEquals(setOf("freeUser"), topics)

        server.grantSubscription("ana", "website")
        openCategories()
        TestSupport.waitUntil { Prefs.getBoolean("isPremiumMember") }
        topics.clear()
        // The next start of the app
        app.onCreate()
        TestSupport.waitUntil { topics.isNotEmpty() }
        // Once ana is a member, the next start subscribes to premiumUser alone.
        assertEquals(setOf("premiumUser"), topics)
    }

    /** Amazon's path posts the store's purchase updates before reading the status; without either store only the status is read. */
    @Test
    fun statusCheckFollowsTheStoreFlags() {
        server.grantSubscription("ana", "amazon")
        // Each request is logged as a string; cleared so the indexes below count from this check.
        PurchasingService.requests.clear()
        App.fcmEnabled = false
        App.logEnabled = true
        openCategories()
        TestSupport.waitUntil { Prefs.getBoolean("isPremiumMember") }
        // Product data is requested first and purchase updates second. The SKU set's order is not
        // fixed, hence the two accepted strings. The status is then posted once with store
        // "amazon".
        assertEquals("getPurchaseUpdates true", PurchasingService.requests[1])
        assertTrue(PurchasingService.requests[0] in listOf("getProductData [41327, 413270]", "getProductData [413270, 41327]"))
        assertEquals("amazon", server.receivedReceipts.single()["store"])

        App.logEnabled = false
        // A nonzero deadline while the server still reports a member: the check resets it to 0.
        Prefs.putLong("lastFailureDateKey", 1L)
        openCategories()
        // A member the server still reports: the deadline is cleared
        TestSupport.waitUntil { Prefs.getLong("lastFailureDateKey") == 0L }
        // With logEnabled off, no new PurchasingService request and no receipt is made, and
        // BillingProcessor is not asked to subscribe either.
        assertEquals(2, PurchasingService.requests.size)
        assertEquals(1, server.receivedReceipts.size)
        assertTrue(BillingProcessor.subscribeRequests.isEmpty())
    }

    /** Amazon may list one of the two products: its price is kept, the other's is the literal. */
    @Test
    fun amazonPriceOfAMissingProductIsTheLiteral() {
        App.fcmEnabled = false
        App.logEnabled = true
        // A successful response that has the secondary id in its set and a price only for the
        // primary in its product map.
        categories(openCategories().get())!!.onProductDataResponse(ProductDataResponse(RequestId(), ProductDataResponse.RequestStatus.SUCCESSFUL,
            setOf(BillingConfig.amazonProductIdSecondary), mapOf(BillingConfig.amazonProductId to Product(BillingConfig.amazonProductId, "Monthly", "\$9.99"))))
        assertEquals("\$9.99", Prefs.getString("MONTHLY_PRODUCT_ID", ""))
        // The yearly price keeps the literal, the same fallback used when no store reports a
        // price.
        assertEquals("\$119.99", Prefs.getString("YEARLY_PRODUCT_ID", ""))
    }

    /** A token the server doesn't know logs out; a missing route shows the site is unreachable. */
    @Test
    fun statusErrorsToastAndInvalidTokenLogsOut() {
        val home = home(openCategories())
        // The first check reaching the server shows the token is in use.
        TestSupport.waitUntil { server.receivedReceipts.isNotEmpty() }
        val settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The settings' baseUrl now points at a path the server does not serve, so the next status
        // request fails. The app shows the unreachable toast and keeps the token.
        settings.edit().putString("baseUrl", server.baseUrl + "gone/").commit()
        home.fetchSubscriptionStatus()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Website could not be reached at this time .Please try again shortly.", ShadowToast.getTextOfLatestToast())
        assertFalse(AppHelper.getJwtToken().isEmpty())

        server.stop()
        // The restarted server does not recognise the earlier token; the next check clears the
        // token and shows the session message.
        server = TestSupport.startServer()
        home.fetchSubscriptionStatus()
        TestSupport.waitUntil { AppHelper.getJwtToken().isEmpty() }
        assertEquals("Session expired. Please log in again.", ShadowToast.getTextOfLatestToast())
    }

    /** A member the server no longer reports keeps premium for 48 hours; a renewal ends the window. */
    @Test
    fun graceWindowRunsFromFirstLapseAndEndsOnRenewal() {
        server.grantSubscription("ana", "google")
        val home = home(openCategories())
        TestSupport.waitUntil { Prefs.getBoolean("isPremiumMember") }
        server.revokeSubscription("ana")
        // Taken before the check, so the deadline can be bounded from below.
        val before = System.currentTimeMillis()
        home.fetchSubscriptionStatus()
        TestSupport.waitUntil { Prefs.getLong("lastFailureDateKey") != 0L }
        val deadline = Prefs.getLong("lastFailureDateKey")
        // The deadline must be 48 hours after `before`, with up to 60 s allowed for the time the
        // check itself takes.
        assertTrue(deadline - before in HOURS_48..HOURS_48 + 60000)

        // A check within the window goes on to the user's trees, keeping premium and the deadline
        Prefs.putString("USER_TOTAL_TREE_PLANTED", "-")
        home.fetchSubscriptionStatus()
        TestSupport.waitUntil { Prefs.getString("USER_TOTAL_TREE_PLANTED", "") != "-" }
        assertTrue(Prefs.getBoolean("isPremiumMember"))
        assertEquals(deadline, Prefs.getLong("lastFailureDateKey"))

        // Renewed within the window: the deadline goes; a later lapse starts a new window
        server.grantSubscription("ana", "google")
        home.fetchSubscriptionStatus()
        TestSupport.waitUntil { Prefs.getLong("lastFailureDateKey") == 0L }
        server.revokeSubscription("ana")
        home.fetchSubscriptionStatus()
        TestSupport.waitUntil { Prefs.getLong("lastFailureDateKey") != 0L }
        // The new deadline is later than the first one, so the lapse started a fresh window and
        // did not reuse the old one.
        assertTrue(Prefs.getLong("lastFailureDateKey") > deadline)
        assertTrue(Prefs.getBoolean("isPremiumMember"))
    }

    /** The expiry dialog names the store whose subscription lapsed. */
    @Test
    fun expiryMessageNamesTheSubscriptionType() {
        // The open's own check clears this deadline once handled
        Prefs.putLong("lastFailureDateKey", 1L)
        val home = home(openCategories())
        TestSupport.waitUntil { Prefs.getLong("lastFailureDateKey") == 0L }
        // Each subscription type as the server reports it, mapped to how the expiry message
        // begins; "other" gets the generic wording.
        val messages = mapOf("website" to "Your website subscription", "ios" to "Your Apple subscription",
            "google" to "Your Google subscription", "amazon" to "Your Amazon subscription", "other" to "Your subscription")
        for ((type, start) in messages) {
            server.grantSubscription("ana", type)
            // Granted, then revoked, so the server reports this type with no active subscription.
            server.revokeSubscription("ana")
            // A member whose grace ended a minute ago
            Prefs.putBoolean("isPremiumMember", true)
            // A deadline a minute in the past makes this check end premium at once.
            Prefs.putLong("lastFailureDateKey", System.currentTimeMillis() - 60000)
            home.fetchSubscriptionStatus()
            TestSupport.waitUntil { !Prefs.getBoolean("isPremiumMember") }
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            assertEquals("Subscription Expired", dialog.titleView.text.toString())
            assertEquals("$start has expired. Please purchase another subscription to continue premium access.",
                dialog.contentView!!.text.toString())
            // Ending premium also resets the deadline to 0.
            assertEquals(0L, Prefs.getLong("lastFailureDateKey"))
            // Dismissed so that the next round's latest dialog is its own.
            dialog.dismiss()
        }
    }

    @Test
    fun lapsedMemberIsAskedToRenewOnEveryFifthOpen() {
        // Nothing in the app sets wasPremiumMember
        Prefs.putBoolean("wasPremiumMember", true)
        // Starting at 3, the loop's two opens bring the counter to 4, then 5.
        Prefs.putInt("numberOfOpens", 3)
        for (open in 4..5) {
            // The lapsed branch clears the deadline: a sign that the check has been handled
            Prefs.putLong("lastFailureDateKey", 1L)
            openCategories()
            TestSupport.waitUntil { Prefs.getLong("lastFailureDateKey") == 0L }
            assertEquals(open, Prefs.getInt("numberOfOpens"))
            // Only the fifth open shows a dialog; the fourth shows none.
            assertEquals(open == 5, ShadowDialog.getLatestDialog() is MaterialDialog)
        }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Renew Membership", dialog.titleView.text.toString())
        server.grantSubscription("ana", "website")
        // With a website subscription now granted, the positive button leads to a status read that
        // makes ana a member again.
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        TestSupport.waitUntil { Prefs.getBoolean("isPremiumMember") }
    }

    companion object {
        /**
         * 48 h × 3600 s × 1000 ms = 172,800,000 ms, kept as a Long by the L suffix.
         */
        const val HOURS_48 = 48 * 3600 * 1000L
    }
}
