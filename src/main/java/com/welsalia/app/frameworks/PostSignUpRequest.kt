/*
 * Sign-up body that Gson serializes with the keys email and fname.
 */
package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

data class PostSignUpRequest (

	@SerializedName("email") var email : String = "",
	@SerializedName("fname") var fname : String = ""
)
