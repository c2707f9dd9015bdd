/*
 * Records the chosen value for each of four filters, each defaulting to its catch-all label.
 */
package com.welsalia.app.frameworks

data class SelectedFilter(
    var type: String = "All Types",
    var level: String = "All Levels",
    var instructor : String = "All Instructors",
    var length : String = "All Times"
)
