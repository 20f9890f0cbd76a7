/*
 * A pager whose swipe paging can be turned off; page changes made from code are not affected.
 */
package com.elritra.browser.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * 可关闭手势翻页的 ViewPager（编辑模式时关闭）
 */
class ScrollableViewpager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private var mScrollAble = true

    fun setScrollAble(scrollAble: Boolean) {
        mScrollAble = scrollAble
    }

    /**
     * When disabled it neither intercepts nor handles touches, so child views keep every touch.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = mScrollAble && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = mScrollAble && super.onTouchEvent(ev)
}
