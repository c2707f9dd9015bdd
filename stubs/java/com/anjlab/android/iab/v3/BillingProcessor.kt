// Stand-in for anjlab's Android In-App Billing v3 library (com.anjlab.android.iab.v3), a Google Play
// billing service not to be had here. Like the real one it reports initialization later, on the main
// thread; it answers as Play does for a user who has bought nothing: no transaction details, no
// owned subscriptions, and subscribe() only records the request. Prices come from a table that a
// test fills (setSkuPriceForTest), none otherwise. Only a test's own call to
// BillingProcessor.recordPurchaseForTest(productId) records a purchase.
package com.anjlab.android.iab.v3

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.Date
import java.util.UUID

/**
 * The context and licenseKey are ignored: nothing binds to Play and no purchase signature is
 * checked, whereas the real processor verifies purchases against the license key.
 */
class BillingProcessor(context: Context, licenseKey: String?, private val eventHandler: IBillingHandler?) {

    interface IBillingHandler {
        fun onProductPurchased(productId: String, details: TransactionDetails?)
        fun onPurchaseHistoryRestored()
        fun onBillingError(errorCode: Int, error: Throwable?)
        fun onBillingInitialized()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var bound = false
    private var initialized = false
    private var released = false

    init {
        initialize()
    }

    /**
     * Binds to the (stand-in) billing service, as the constructor already does; onBillingInitialized
     * follows later on the main thread, once.
     */
    fun initialize() {
        if (bound || released) return
        bound = true
        processors.add(this)
        handler.post {
            if (!released) {
                initialized = true
                eventHandler?.onBillingInitialized()
            }
        }
    }

    fun isInitialized() = initialized

    /**
     * Only flags and forgets this processor; the real release also unbinds from the Play billing
     * service.
     */
    fun release() {
        released = true
        initialized = false
        processors.remove(this)
    }

    /** Null unless a test has set a price for productId. */
    fun getSubscriptionListingDetails(productId: String): SkuDetails? =
        prices[productId]?.let { SkuDetails(productId, it) }

    fun getSubscriptionTransactionDetails(productId: String): TransactionDetails? = owned[productId]

    fun isSubscribed(productId: String) = owned.containsKey(productId)

    fun listOwnedSubscriptions(): List<String> = ArrayList(owned.keys)

    /** Records the request; no purchase is made. True: the purchase flow was asked for. */
    fun subscribe(activity: Activity?, productId: String): Boolean {
        subscribeRequests.add(productId)
        return true
    }

    /** This stand-in starts no purchase screen, so no activity result is its own. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    companion object {
        private val processors = Collections.synchronizedSet(LinkedHashSet<BillingProcessor>())
        private val prices = Collections.synchronizedMap(HashMap<String, String>())
        private val owned = Collections.synchronizedMap(LinkedHashMap<String, TransactionDetails>())

        /** The product ids subscribe() was asked for, oldest first. */
        @JvmStatic
        val subscribeRequests: MutableList<String> = Collections.synchronizedList(ArrayList())

        /** Test only: the price text Play would list for productId, e.g. "$9.99". */
        @JvmStatic
        fun setSkuPriceForTest(productId: String, priceText: String) {
            prices[productId] = priceText
        }

        /**
         * Test only: records a purchase of productId, as if the user had completed Play's purchase
         * screen; it is owned from now on, and each initialized processor's handler is told
         * onProductPurchased on the main thread. Nothing else records a purchase.
         */
        @JvmStatic
        fun recordPurchaseForTest(productId: String): TransactionDetails {
            val details = TransactionDetails(productId, "GPA.test-" + UUID.randomUUID(), UUID.randomUUID().toString(), Date())
            owned[productId] = details
            val handler = Handler(Looper.getMainLooper())
            for (processor in ArrayList(processors)) {
                handler.post { if (processor.initialized) processor.eventHandler?.onProductPurchased(productId, details) }
            }
            return details
        }

        /** Test only: forgets purchases, prices and requests. */
        @JvmStatic
        fun resetForTest() {
            owned.clear()
            prices.clear()
            subscribeRequests.clear()
        }
    }
}

/** A completed purchase. */
class TransactionDetails(
    @JvmField val productId: String,
    @JvmField val orderId: String,
    @JvmField val purchaseToken: String,
    @JvmField val purchaseTime: Date
) {
    override fun toString() = "$productId purchased at $purchaseTime (order $orderId)"
}

/** A product as Play lists it; priceText is its price for display, e.g. "$9.99". */
class SkuDetails(@JvmField val productId: String, @JvmField val priceText: String)
