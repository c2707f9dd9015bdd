package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

/**
 * The data block of a token error: the HTTP status the server gave.
 */
data class Data(
	@SerializedName("status")
	var status: Int = 0
)
