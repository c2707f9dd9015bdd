/*
 * Maps the JSON key href onto one string for Gson.
 */
package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

data class Self(
        @SerializedName("href")
        var href : String = ""

)
