package com.welsalia.app.frameworks

import java.io.Serializable

/**
 * A class together with the program it belongs to, as search lists them.
 */
data class ClassAndProgram(
    var eachProgram: Program? = null,
    var eachClass: Classe? = null
) : Serializable
