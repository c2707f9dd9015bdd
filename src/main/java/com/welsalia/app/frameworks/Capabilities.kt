/*
 * Two Gson-mapped boolean flags; any missing key stays false.
 */
package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

data class Capabilities (
	@SerializedName("customer")
	var customer: Boolean = false,
	@SerializedName("read")
	var read: Boolean = false
)
