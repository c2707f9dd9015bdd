package com.welsalia.app.category

import android.content.DialogInterface

/**
 * Stateless shared click listener that dismisses the reporting dialog, whichever button was
 * pressed.
 */
object DialogCloser : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
