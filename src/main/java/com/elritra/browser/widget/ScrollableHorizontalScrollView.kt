/*
 * A horizontal scroll view that ignores touch scrolling until setEnableScrolling(true) is called;
 * scrolling from code is not blocked.
 */
package com.elritra.browser.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

/**
 * 可关闭手势滑动的 HorizontalScrollView：FingerBrowser 只在窗口模式打开，全屏浏览（初始状态）时关闭
 */
class ScrollableHorizontalScrollView(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {
    private var mEnableScrolling = false

    fun setEnableScrolling(enableScrolling: Boolean) {
        mEnableScrolling = enableScrolling
    }

    /**
     * While disabled, both touch hooks return false, so touches stay with the children and the
     * parent and no drag scrolls this view.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = mEnableScrolling && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = mEnableScrolling && super.onTouchEvent(ev)
}
