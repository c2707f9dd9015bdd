package com.welsalia.app.category

import android.content.DialogInterface

/**
 * Adapts a Kotlin lambda to DialogInterface.OnClickListener, passing the dialog and clicked button
 * index through unchanged.
 */
class DialogClickAdapter(private val handler: (DialogInterface, Int) -> Unit): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        handler(dialog, which)
    }
}
