/*
 * Builds a loading dialog from the sign_in_loder layout that shows the given text in white. It has
 * no title bar, and its window is transparent and sized to its content. Back presses and outside
 * touches cannot close it, so the caller must dismiss it.
 */
package com.welsalia.app.helper

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.welsalia.app.R

class LoadingDialog(context: Context, title:String): Dialog(context) {

    init {

        val mInflater =  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        val mView = (mInflater as LayoutInflater).inflate(R.layout.sign_in_loder, null);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(mView);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        if (this.window != null) {
            this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        }
        if (this.window != null) {
            this.window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }



        // This runs after setContentView, so it searches the inflated layout; if that layout lacks
        // this id, the next line throws.
        val txtLadingMessage=findViewById<TextView>(R.id.txtLadingMessage)

        txtLadingMessage.setTextColor( ContextCompat.getColor(context,R.color.white))

        txtLadingMessage.text=title


    }

}
