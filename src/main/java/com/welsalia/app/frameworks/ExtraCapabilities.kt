/*
 * Single Gson-mapped customer flag, false when absent from the JSON.
 */
package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

data class ExtraCapabilities (
	@SerializedName("customer")
	var customer: Boolean = false
)
