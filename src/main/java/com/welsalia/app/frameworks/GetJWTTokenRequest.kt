/*
 * Username and password, serialized by Gson under those same JSON keys.
 */
package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

data class GetJWTTokenRequest(
    @SerializedName("username")
    var username: String = "",
    @SerializedName("password")
    var password: String = ""
)
