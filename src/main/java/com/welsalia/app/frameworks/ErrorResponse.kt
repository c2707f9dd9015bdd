/*
 * Generic error body whose "data" is typed Any, so Gson accepts any JSON shape there.
 */
package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

data class ErrorResponse (
	@SerializedName("data")
	var data: Any = Any(),
	@SerializedName("code")
	var code: String = "",
	@SerializedName("message")
	var message: String = ""
)
