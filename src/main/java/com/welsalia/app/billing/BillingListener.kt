/*
 * Receives billing setup and purchase events; purchase details may be null.
 */
package com.welsalia.app.billing

import com.anjlab.android.iab.v3.TransactionDetails

interface BillingListener {

    fun onBillingInitialized()

    fun onProductPurchased(productId:String, details: TransactionDetails?)

}
