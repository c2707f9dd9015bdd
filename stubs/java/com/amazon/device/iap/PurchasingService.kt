// Stand-in for Amazon's In-App Purchasing API (com.amazon.device.iap), a store service not to be had
// here. It answers as the store does for a user who has bought nothing: the requests succeed, with
// no products and no receipts, and a purchase fails. Each answer reaches the registered listener
// later on the main thread; what it was asked is kept in PurchasingService.requests.
package com.amazon.device.iap

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse
import java.util.Collections

interface PurchasingListener {
    fun onUserDataResponse(userDataResponse: UserDataResponse?)
    fun onProductDataResponse(productDataResponse: ProductDataResponse?)
    fun onPurchaseResponse(purchaseResponse: PurchaseResponse?)
    fun onPurchaseUpdatesResponse(purchaseUpdatesResponse: PurchaseUpdatesResponse?)
}

object PurchasingService {

    /** What the app asked, oldest first, e.g. "getProductData [sku1, sku2]". */
    @JvmStatic
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    private var listener: PurchasingListener? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Every answer carries this fixed user and marketplace, where the real service reports the
     * signed-in customer's.
     */
    private val userData = UserData("stand-in-user", "US")

    @JvmStatic
    fun registerListener(context: Context?, listener: PurchasingListener) {
        // The context is ignored here, while the real service uses it to connect to the Appstore.
        this.listener = listener
    }

    @JvmStatic
    fun getUserData(): RequestId = ask("getUserData") {
        it.onUserDataResponse(UserDataResponse(this, UserDataResponse.RequestStatus.SUCCESSFUL, userData))
    }

    /** The stand-in store lists no products: every sku asked for comes back unavailable. */
    @JvmStatic
    fun getProductData(skus: Set<String>): RequestId = ask("getProductData $skus") {
        it.onProductDataResponse(ProductDataResponse(this, ProductDataResponse.RequestStatus.SUCCESSFUL, HashSet(skus), emptyMap()))
    }

    @JvmStatic
    fun getPurchaseUpdates(reset: Boolean): RequestId = ask("getPurchaseUpdates $reset") {
        it.onPurchaseUpdatesResponse(PurchaseUpdatesResponse(this, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, userData, emptyList(), false))
    }

    /** Nothing is bought here: the purchase fails. */
    @JvmStatic
    fun purchase(sku: String): RequestId = ask("purchase $sku") {
        it.onPurchaseResponse(PurchaseResponse(this, PurchaseResponse.RequestStatus.FAILED, userData))
    }

    private fun ask(request: String, answer: RequestId.(PurchasingListener) -> Unit): RequestId {
        requests.add(request)
        val requestId = RequestId()
        val listener = listener
        handler.post { listener?.let { requestId.answer(it) } }
        return requestId
    }
}
