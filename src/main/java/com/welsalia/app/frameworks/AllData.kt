/*
 * Holds a Gson-mapped list of categories and a tree counter, and is Serializable so the whole
 * object can be passed or stored as one unit.
 */
package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AllData (
    @SerializedName("categories")
    var categories: ArrayList<Category> = ArrayList(),
    @SerializedName("treeCounter")
    var treeCounter: Int = 0
) : Serializable
