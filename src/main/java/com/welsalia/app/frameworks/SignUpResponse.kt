package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

/**
 * The reply to a registration: a code and the server's message.
 */
data class SignUpResponse(
	@SerializedName("code")
	var code: Int = 0,
	@SerializedName("message")
	var message: String = ""
)
