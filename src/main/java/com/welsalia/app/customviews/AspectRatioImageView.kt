/*
 * Measures normally first, then keeps the measured width and replaces only the height.
 */
package com.welsalia.app.customviews

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * ImageView whose height follows its width so the picture it shows keeps its aspect ratio. With no
 * picture, or one without a size, it measures like a plain ImageView.
 */
class AspectRatioImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val picture = drawable ?: return
        // A drawable with no intrinsic size, such as a plain colour, reports -1, so the default
        // measurement stays.
        if (picture.intrinsicWidth <= 0 || picture.intrinsicHeight <= 0) return
        // Example: a 1200x800 picture in a 600 px wide view gives 600 * 800 / 1200 = 400 px.
        setMeasuredDimension(measuredWidth, measuredWidth * picture.intrinsicHeight / picture.intrinsicWidth)
    }
}
