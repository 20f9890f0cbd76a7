/*
 * Adds scroll callbacks to NestedScrollView. It reports crossing into or out of the bottom, the
 * position where scrolling settles after the finger lifts, and on each size change whether the
 * view was at the bottom. Touch events start and cancel a 50 ms polling runnable. Scroll changes
 * keep the bottom flag, and size changes read that flag.
 */
package com.elritra.browser.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView

/**
 * NestedScrollView 加滚动回调：到达/离开底部，手指抬起后滚动停止的位置，尺寸变化时是否在底部
 */
class CommonNestedScrollView(context: Context, attrs: AttributeSet?) : NestedScrollView(context, attrs) {

    private var mOnScrollListener: OnScrollListener? = null
    /**
     * Starts false, so a layout that begins above the bottom sends no onNotBottom until the bottom
     * was reached once.
     */
    private var mIsBottom = false
    /**
     * -1 cannot equal a real scroll position, so the first check after a lift never reports a
     * stop.
     */
    private var mLastScrollY = -1

    // 每 50ms 看一次，位置不再变化（包括惯性滑动结束）时算停止
    private val mStopChecker = object : Runnable {
        override fun run() {
            // Example: the finger lifts at 300. The check at 50 ms sees 300 against -1 and stores
            // it, the next sees 320 and stores it, and the one after sees 320 again and calls
            // onStop(320).
            if (scrollY == mLastScrollY) {
                mOnScrollListener?.onStop(scrollY)
            } else {
                mLastScrollY = scrollY
                postDelayed(this, 50)
            }
        }
    }

    fun setOnScrollListener(listener: OnScrollListener) {
        mOnScrollListener = listener
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A lift or cancel restarts polling from scratch, so only the most recent gesture reports
        // a stop.
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(mStopChecker)
            mLastScrollY = -1
            postDelayed(mStopChecker, 50)
        } else if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // A new touch cancels polling, so touching during a fling reports no stop until the
            // next lift.
            removeCallbacks(mStopChecker)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // With no child there is nothing to measure, so no bottom callbacks happen.
        val child = getChildAt(0) ?: return
        // Example: view height 800 and child height 2000 give the bottom at t 1200 or more.
        val isBottom = t + height >= child.height
        // Only changes fire callbacks, so scrolling within the bottom area does not repeat
        // onBottom.
        if (isBottom != mIsBottom) {
            mIsBottom = isBottom
            if (isBottom) mOnScrollListener?.onBottom() else mOnScrollListener?.onNotBottom()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 是否在底部取变化前的状态
        mOnScrollListener?.onSizeChanged(mIsBottom)
    }

    interface OnScrollListener {
        fun onSizeChanged(isBottom: Boolean)
        fun onStop(scrollY: Int)
        fun onBottom()
        fun onNotBottom()
    }
}
