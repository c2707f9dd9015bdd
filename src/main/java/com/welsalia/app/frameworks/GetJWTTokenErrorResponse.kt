/*
 * Error body like ErrorResponse, except "data" is read into the typed Data class instead of Any.
 */
package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

data class GetJWTTokenErrorResponse (
	@SerializedName("data")
	var data: Data = Data(),
	@SerializedName("code")
	var code: String = "",
	@SerializedName("message")
	var message: String = ""
)
