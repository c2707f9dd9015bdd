/*
 * Gson reads the total as a string; it stays empty when absent.
 */
package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName

data class GetTotalTreesPlanted (

	@SerializedName("total") var total : String = ""
)
