// Stand-in for Amazon In-App Purchasing's model classes (com.amazon.device.iap.model), answered by
// the PurchasingService stand-in.
package com.amazon.device.iap.model

import java.util.UUID

class RequestId {
    private val id = UUID.randomUUID().toString()

    override fun toString() = id
}

class UserData(val userId: String, val marketplace: String)

/**
 * Only sku, title and price are kept; the real Product also carries product type, description and
 * icon URL.
 */
class Product(val sku: String, val title: String?, val price: String?)

class Receipt(val receiptId: String, val sku: String)

class UserDataResponse(val requestId: RequestId, val requestStatus: RequestStatus, val userData: UserData?) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}

class ProductDataResponse(
    val requestId: RequestId,
    val requestStatus: RequestStatus,
    val unavailableSkus: Set<String>,
    val productData: Map<String, Product>
) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}

class PurchaseResponse(val requestId: RequestId, val requestStatus: RequestStatus, val userData: UserData?) {
    enum class RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }
}

class PurchaseUpdatesResponse(
    val requestId: RequestId,
    val requestStatus: RequestStatus,
    val userData: UserData?,
    val receipts: List<Receipt>,
    private val hasMore: Boolean
) {
    fun hasMore() = hasMore

    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}
