/*
 * Hands a chosen Program back to the listener that gets it.
 */
package com.welsalia.app.billing

import com.welsalia.app.frameworks.Program

interface ProgramCallback {
    fun onProgramSelected(program: Program)
}
