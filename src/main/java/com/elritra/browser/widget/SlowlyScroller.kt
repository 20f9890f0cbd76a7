/*
 * Scrollers that replace the duration passed to the five-argument startScroll with a fixed one,
 * set through setDuration here or through the constructor of Over.
 */
package com.elritra.browser.widget

import android.content.Context
import android.widget.OverScroller
import android.widget.Scroller

/**
 * 固定時長的 Scroller：每次 startScroll 都用 setDuration 給的時長（ViewPager 慢速換頁）。
 */
class SlowlyScroller(context: Context) : Scroller(context) {
    private var mDuration = 1000

    fun setDuration(duration: Int) {
        mDuration = duration
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        // The caller's duration is ignored: a page change its caller computed as 250 ms still
        // takes 1000 ms with the default.
        super.startScroll(startX, startY, dx, dy, mDuration)
    }

    /**
     * NestedScrollView 用 OverScroller：smoothScrollTo 同樣改用固定時長。
     */
    class Over(context: Context, private val mDuration: Int) : OverScroller(context) {
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, mDuration)
        }
    }
}
