/*
 * Builds a result dialog from the success_loder layout that shows a title and an optional message.
 * It has no title bar, and its window is transparent and sized to its content. Unlike
 * LoadingDialog, this one closes on a back press or an outside touch.
 */
package com.welsalia.app.helper

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.welsalia.app.R

class SuccessDialog(context: Context, message:String, title:String): Dialog(context) {

    init {

        val mInflater =  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        val mView = (mInflater as LayoutInflater).inflate(R.layout.success_loder, null);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(mView);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        if (this.window != null) {
            this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        }
        if (this.window != null) {
            this.window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        val txtLoadingMessage=findViewById<TextView>(R.id.txtLoadingMessage)

        // An empty message hides its view with GONE, so it takes no space. For example, a message
        // of "" leaves only the title shown.
        if(message.isNotEmpty()){
            txtLoadingMessage.visibility=View.VISIBLE
        }else{
            txtLoadingMessage.visibility=View.GONE
        }

        txtLoadingMessage.text=message

        // The title view is always shown, even when the title is empty; only the message view can
        // be hidden.
        val txtTitle=findViewById<TextView>(R.id.txtTitle)
        txtTitle.text=title

    }

}
