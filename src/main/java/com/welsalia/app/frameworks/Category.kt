package com.welsalia.app.frameworks

import com.google.gson.annotations.SerializedName
import com.welsalia.app.adapters.ProgramAdapter
import java.io.Serializable

/**
 * A catalogue category and its programs. isPlanTree marks the extra trees row that the category
 * list adds itself; adapterCategoryProgram keeps the row's own carousel adapter and is never
 * serialised.
 */
data class Category(
    @SerializedName("name")
    var name: String = "",
    @SerializedName("programs")
    var programs: ArrayList<Program> = arrayListOf(),
    @Transient
    var isPlanTree: Boolean = false,
    @Transient
    var adapterCategoryProgram: ProgramAdapter? = null
) : Serializable
