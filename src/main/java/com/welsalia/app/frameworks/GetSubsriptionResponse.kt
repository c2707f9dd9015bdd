/*
 * Gson fills both string lists from their JSON keys; a missing key leaves an empty list.
 */
package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

data class GetSubsriptionResponse(

    @SerializedName("hasSubscription")
    var hasSubscription: List<String> = emptyList(),

    @SerializedName("subscriptionType")
    var subscriptionType: List<String> = emptyList()
)
