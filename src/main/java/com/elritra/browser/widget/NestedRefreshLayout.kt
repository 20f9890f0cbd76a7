/*
 * A pull-to-refresh layout whose nested scrolling toward outer parents can be switched off. While
 * it is switched off, scroll and pre-scroll dispatches stop here, so an enclosing nested-scroll
 * parent sees none of this layout's movement.
 */
package com.elritra.browser.widget

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * SwipeRefreshLayout，可设置是否把滚动传给外层的嵌套滚动父 View（同 NestedWebView）
 */
class NestedRefreshLayout(context: Context, attrs: AttributeSet?) : SwipeRefreshLayout(context, attrs) {
    // 是否需要支持NestedScroll,默认支持
    private var mNeedNestedScroll = true

    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int,
                                      offsetInWindow: IntArray?, type: Int, consumed: IntArray) {
        if (mNeedNestedScroll) {
            super.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type, consumed)
        }
    }

    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?): Boolean {
        // When disabled this returns false and consumes nothing, so the whole delta stays with
        // this layout.
        return mNeedNestedScroll && super.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)
    }

    fun setNeedNestedScroll(needNestedScroll: Boolean) {
        this.mNeedNestedScroll = needNestedScroll
    }
}
