package com.welsalia.app.category

import android.content.DialogInterface

/**
 * Stateless singleton listener; every click dismisses the dialog, whatever the button index.
 */
object DialogDismisser : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
