/*
 * Three nullable filter fields with no Gson annotations, where null marks an unset value.
 */
package com.welsalia.app.frameworks

data class Filters (
    var isSelected: Boolean? = null,
    var filterType: String? = null,
    var filterBy: String? = null
)
