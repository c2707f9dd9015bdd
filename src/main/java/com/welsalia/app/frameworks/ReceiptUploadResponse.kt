/*
 * Plain data holder for two string fields, both with defaults so it can be built without
 * arguments.
 */
package com.welsalia.app.frameworks

data class ReceiptUploadResponse (
    var hasSubscription: String = "",
    var subscriptionType: String = ""
)
