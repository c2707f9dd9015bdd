/*
 * A ViewPager whose paging can be switched off at run time. When paging is off, it refuses every
 * touch, so only code can change the page; paging starts on.
 */
package com.welsalia.app.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class SlideDisableViewpager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs){

    private var pagingEnabled: Boolean = false

    init {
        this.pagingEnabled = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (this.pagingEnabled) {
            super.onTouchEvent(event)
        } else false
    }

    /**
     * Returning false does not intercept, so taps still reach the child views while swipes never
     * move the pager.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (this.pagingEnabled) {
            super.onInterceptTouchEvent(event)
        } else false
    }

    fun setPagingEnabled(enabled: Boolean) {
        this.pagingEnabled = enabled
    }
}
