/*
 * Carries the username, email and password for sign-up, and Gson writes each under the JSON key of
 * the same name.
 */
package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

data class SignUpRequest(
        @SerializedName("username")
        var username : String = "",
        @SerializedName("email")
        var email : String = "",
        @SerializedName("password")
        var password : String = ""
)
