package com.welsalia.app.category

import android.content.DialogInterface
import com.welsalia.app.helper.Task

/**
 * Click listener that dismisses the dialog for any button index; onClick does nothing with the
 * Task passed in.
 */
class DialogDismissListener(private val task: Task): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
