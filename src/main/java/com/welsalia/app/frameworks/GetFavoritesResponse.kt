/*
 * Without @SerializedName, Gson matches the JSON key to the field name favoritesArray exactly.
 */
package com.welsalia.app.frameworks

data class GetFavoritesResponse (
    var favoritesArray: List<String> = emptyList()
)
