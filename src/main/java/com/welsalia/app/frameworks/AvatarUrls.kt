/*
 * Maps three numeric JSON keys onto fields, because names like "24" are not valid Kotlin
 * identifiers.
 */
package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

data class AvatarUrls (
	@SerializedName("24")
	var x24: String = "",
	@SerializedName("48")
	var x48: String = "",
	@SerializedName("96")
	var x96: String = ""
)
