package com.welsalia.app.category

import android.content.DialogInterface

/**
 * Function-typed singleton for dialog click handlers that ignores both arguments and does nothing.
 */
object NoOpDialogHandler : (DialogInterface, Int) -> Unit {
    override fun invoke(dialog: DialogInterface, which: Int) {
        // Do nothing
    }
}
