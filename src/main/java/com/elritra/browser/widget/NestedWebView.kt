/*
 * Makes a WebView act as a nested scrolling child. onTouchEvent turns each vertical drag into
 * pre-scroll and scroll dispatches to a nesting parent, and lets the WebView scroll only when the
 * parent took nothing. The NestedScrollingChild overrides forward to one
 * NestedScrollingChildHelper. Gesture state (last Y, accumulated window offset, two reused result
 * arrays) is reset at ACTION_DOWN, so each gesture relies on starting with a down event.
 */
package com.elritra.browser.widget

import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.view.MotionEventCompat
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat

/**
 * 自定义WebView,继承自WebView并实现NestedScrollingChild接口,兼容NestedScroll相关组件
 */
class NestedWebView(context: Context?) : WebView(context), NestedScrollingChild {
    /**
     * Raw Y of the previous event, reduced by any window shift, used to work out each move's
     * delta.
     */
    private var mLastMotionY: Int = 0
    /**
     * Total distance the parent has moved this view during the current gesture; it is added to
     * every incoming event so coordinates stay in one frame while the view moves on screen.
     */
    private var mNestedYOffset: Float = 0.toFloat()
    /**
     * Reused out-arrays; index 1 holds the Y window offset or Y consumed reported by the latest
     * dispatch.
     */
    private val mScrollOffset = IntArray(2)
    private val mScrollConsumed = IntArray(2)
    // 是否需要支持NestedScroll,默认支持
    private var mNeedNestedScroll: Boolean = true

    // 可空:父类构造期间可能已调用嵌套滚动方法
    private var mChildHelper: NestedScrollingChildHelper? = NestedScrollingChildHelper(this)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val returnValue: Boolean
        var event = event
        // Copy taken before the offset below, so it keeps the raw coordinates; every branch
        // recycles it once.
        val swipeEvent = MotionEvent.obtain(event)
        val action = MotionEventCompat.getActionMasked(event)

        if (action == MotionEvent.ACTION_DOWN) {
            mNestedYOffset = 0f
        }
        // Read before offsetLocation, so deltas come from the raw position rather than the shifted
        // one.
        val y = event.y.toInt()
        event.offsetLocation(0f, mNestedYOffset)
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                mLastMotionY = y
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
                swipeEvent.recycle()
                returnValue = super.onTouchEvent(event)
                return returnValue
            }
            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger moves up, meaning the page should scroll down.
                var deltaY = mLastMotionY - y
                if (this.dispatchNestedPreScroll(0, deltaY, mScrollConsumed, mScrollOffset)) {
                    deltaY -= mScrollConsumed[1]
                    swipeEvent.offsetLocation(0f, mScrollOffset[1].toFloat())
                    mNestedYOffset += mScrollOffset[1].toFloat()
                }
                val oldY = scrollY
                mLastMotionY = y - mScrollOffset[1]
                // Clamps at the top of the page. For example, with scrollY 10 and deltaY -30,
                // range is 0, so the WebView can take -10 and overScrolledBy is -20, which is
                // offered to the parent as unconsumed.
                val range = Math.max(0, oldY + deltaY)
                val overScrolledBy = deltaY - (range - oldY)

                if (dispatchNestedScroll(0, range - oldY, 0, overScrolledBy, mScrollOffset)) {
                    mLastMotionY -= mScrollOffset[1]
                    swipeEvent.offsetLocation(0f, mScrollOffset[1].toFloat())
                    mNestedYOffset += mScrollOffset[1].toFloat()
                }
                // The WebView sees the move only when the parent neither consumed distance nor
                // moved the view; otherwise the event is swallowed and false is returned below.
                if (mScrollConsumed[1] == 0 && mScrollOffset[1] == 0) {
                    event = swipeEvent
                    returnValue = super.onTouchEvent(event)
                    event.recycle()
                    return returnValue
                }
            }
            MotionEvent.ACTION_UP -> {
                stopNestedScroll()
                swipeEvent.recycle()
                returnValue = super.onTouchEvent(event)
                return returnValue
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                stopNestedScroll()
                swipeEvent.recycle()
                returnValue = super.onTouchEvent(event)
                return returnValue
            }
            MotionEvent.ACTION_CANCEL -> {
                stopNestedScroll()
                swipeEvent.recycle()
                returnValue = super.onTouchEvent(event)
                return returnValue
            }
        }
        // Reached for moves the parent handled and for actions not matched above, such as
        // ACTION_POINTER_UP, which never reach the WebView.
        swipeEvent.recycle()
        return false
    }


    override fun setNestedScrollingEnabled(enabled: Boolean) {
        mChildHelper!!.setNestedScrollingEnabled(enabled)
    }

    override fun isNestedScrollingEnabled(): Boolean {
        return mChildHelper!!.isNestedScrollingEnabled
    }

    override fun startNestedScroll(axes: Int): Boolean {
        return mChildHelper!!.startNestedScroll(axes)
    }

    override fun stopNestedScroll() {
        mChildHelper!!.stopNestedScroll()
    }

    override fun hasNestedScrollingParent(): Boolean {
        return mChildHelper!!.hasNestedScrollingParent()
    }

    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?): Boolean {
        // With mNeedNestedScroll false, both scroll dispatches report false, so onTouchEvent skips
        // its adjustments. The fling dispatches below are not gated by this flag.
        return if (mNeedNestedScroll) {
            mChildHelper!!.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow)
        } else false
    }

    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?): Boolean {
        return if (mNeedNestedScroll) {
            mChildHelper!!.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)
        } else false
    }

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        return mChildHelper!!.dispatchNestedFling(velocityX, velocityY, consumed)
    }

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean {
        return mChildHelper!!.dispatchNestedPreFling(velocityX, velocityY)
    }

    /**
     * 设置父View是否需要处理滚动事件.
     * 当子View(like WebView)不需要父View处理滚动事件时，可以设置为false
     */
    fun setNeedNestedScroll(needNestedScroll: Boolean) {
        this.mNeedNestedScroll = needNestedScroll
    }
}
