package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

/**
 * A link to the collection an item belongs to.
 */
data class Collection(
	@SerializedName("href")
	var href: String = ""
)
