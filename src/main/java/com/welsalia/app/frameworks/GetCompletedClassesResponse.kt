/*
 * Wraps a Gson-mapped list of strings that defaults to empty when the key is absent.
 */
package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

data class GetCompletedClassesResponse (
	@SerializedName("completedClassesArray")
	var completedClassesArray: List<String> = emptyList()
)
