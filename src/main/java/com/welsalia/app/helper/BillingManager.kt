/*
 * Wraps one BillingProcessor shared through getInstance() and forwards purchase and initialization
 * events to the assignable listener. Construction first removes several cached billing preference
 * keys and then initializes the processor. release() frees the processor and clears the singleton,
 * so the next getInstance() builds a new manager.
 */
package com.welsalia.app.helper

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.pixplicity.easyprefs.library.Prefs
import com.welsalia.app.App
import com.welsalia.app.billing.BillingListener

class BillingManager : BillingProcessor.IBillingHandler {


    var billingProcessor: BillingProcessor? = null

    var listener: BillingListener? = null


    init {

        billingProcessor = BillingProcessor(App.instance, BillingConfig.publicKey, this)

        // These removals run before initialize(), so the cached entries under these keys are gone
        // when the processor starts.
        Prefs.remove(App.instance.getPackageName() + "_preferences.products.cache.v2_6.version")
        Prefs.remove(App.instance.getPackageName() + "_preferences.products.cache.v2_6")
        Prefs.remove(App.instance.getPackageName() + "_preferences.subscriptions.cache.v2_6")
        Prefs.remove(App.instance.getPackageName() + "_preferences.products.restored.v2_6")
        Prefs.remove(App.instance.getPackageName() + "_preferences.subscriptions.cache.v2_6.version")
     billingProcessor?.initialize()
    }

    companion object {
        @JvmField var instance: BillingManager? = null

        fun getInstance(): BillingManager? {
            // Locking on the class stops two threads from each building a processor on first use.
            synchronized(BillingManager::class) {
                if (instance == null) {
                    instance = BillingManager()
                }
                return instance
            }
        }
    }


    /**
     * Events that arrive while listener is null are dropped, not queued.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        listener?.onProductPurchased(productId, details)
    }

    override fun onPurchaseHistoryRestored() {

    }

    override fun onBillingInitialized() {
        listener?.onBillingInitialized()
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
    }

    fun release() {
        billingProcessor?.release()
        instance = null
    }
}
