/*
 * Mutable holder for one program search: the filter option lists, the matching programs, classes
 * and categories, and the current filter choice.
 */
package com.welsalia.app.frameworks

import java.util.ArrayList

/**
 * Each list starts empty but is nullable and can be set to null, so readers must check.
 */
data class SearchPrograms(
    var types: ArrayList<Filters>? = arrayListOf(),
    var levels: ArrayList<Filters>? = arrayListOf(),
    var instructors: ArrayList<Filters>? = arrayListOf(),
    var length: ArrayList<Filters>? = arrayListOf(),
    var programsList: ArrayList<Program>? = arrayListOf(),
    var classesList: ArrayList<ClassAndProgram>? = arrayListOf(),
    var selectedFilter : SelectedFilter? = SelectedFilter(),
    var categoryList: ArrayList<Category>? = arrayListOf()
)
