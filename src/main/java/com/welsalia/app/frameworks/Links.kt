/*
 * Gson reads the collection and self arrays into lists, empty when missing.
 */
package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

data class Links (

	@SerializedName("collection") var collection : List<Collection> = emptyList(),
	@SerializedName("self") var self : List<Self> = emptyList()
)
