/*
 * Hosts an IjkPlayer in its own application window above the activity. showPlayer sets the window
 * parameters, adds the root frame and starts playback. setOrientation switches between the 16:9
 * floating size and full screen by updating the same mParams, and dismissPlayer destroys the
 * player and removes the window. DragFrame and PlayerWindowWrapper share mParams, so a vertical
 * drag moves the window.
 */
package com.elritra.browser.widget.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import net.telsario.videosdk.player.IjkPlayer
import kotlin.math.abs

/**
 * 浮動播放窗：IjkPlayer 放在 Activity 上方的一個窗口裡，豎向拖動可移動（PlayerWindowWrapper），全屏時鋪滿。
 */
class KingPlayer(private val mActivity: Activity) {
    private val mWindowManager = mActivity.windowManager
    private val mParams = WindowManager.LayoutParams()
    private val mPlayer = IjkPlayer(mActivity)
    private val mRootView = DragFrame()
    private var mWrapper: PlayerWindowWrapper? = null
    /**
     * True only after setOrientation with SCREEN_ORIENTATION_LANDSCAPE; it decides the window size
     * and turns dragging off.
     */
    private var mFull = false

    val isPlaying: Boolean
        get() = mPlayer.isPlaying

    init {
        mRootView.addView(mPlayer)
    }

    fun showPlayer(path: String, name: String, isLocal: Boolean, ctl: IjkPlayer.OnCtlClick) {
        mPlayer.setOnCtlClick(ctl)
        mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION
        // 窗口外的觸摸交給下面的網頁
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        mParams.format = PixelFormat.TRANSLUCENT
        mParams.gravity = Gravity.TOP or Gravity.START
        // The size must be in mParams before addView, and the wrapper is created only once the
        // view is in the window.
        setWindowSize()
        mWindowManager.addView(mRootView, mParams)
        mWrapper = PlayerWindowWrapper(mWindowManager, mParams, mRootView)
        playAnotherVideo(path, name, isLocal)
    }

    fun playAnotherVideo(path: String, name: String, isLocal: Boolean) {
        mPlayer.setTitle(name)
        mPlayer.isLocal(isLocal)
        mPlayer.play(path)
    }

    /**
     * 橫屏為全屏，豎屏回到浮動窗
     */
    fun setOrientation(orientation: Int) {
        mActivity.requestedOrientation = orientation
        // Only this exact constant counts; sensor landscape, for example, keeps the floating
        // window.
        mFull = orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        mPlayer.setWindowState(if (mFull) IjkPlayer.WINDOW_FULLSCREEN else IjkPlayer.WINDOW_NORMAL)
        setWindowSize()
        mWindowManager.updateViewLayout(mRootView, mParams)
    }

    private fun setWindowSize() {
        // 浮動窗寬為豎屏寬度，16:9
        val dm = mActivity.resources.displayMetrics
        // Example: on a 1080x2340 display the floating window is 1080 wide and 1080*9/16 = 607
        // high in either orientation, because the shorter side is used.
        val width = if (mFull) WindowManager.LayoutParams.MATCH_PARENT else minOf(dm.widthPixels, dm.heightPixels)
        val height = if (mFull) WindowManager.LayoutParams.MATCH_PARENT else width * 9 / 16
        mParams.width = width
        mParams.height = height
        // Each size change also moves the window back to the top left, undoing any earlier drag.
        mParams.x = 0
        mParams.y = 0
        mPlayer.setVideoSize(width, height)
    }

    fun dismissPlayer() {
        mPlayer.onDestroy()
        if (mFull) mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The root view has a parent only while it is in the window, so this avoids removing it
        // twice.
        if (mRootView.parent != null) mWindowManager.removeView(mRootView)
    }

    fun pausePlayer() {
        mPlayer.onPause()
    }

    fun resumePlayer() {
        mPlayer.onResume()
    }

    /**
     * 非全屏時把豎向拖動拿來移動窗口（IjkPlayer 只在全屏時用豎向手勢）
     */
    private inner class DragFrame : FrameLayout(mActivity) {
        private val mSlop = ViewConfiguration.get(mActivity).scaledTouchSlop
        private var mDownX = 0f
        private var mDownY = 0f
        private var mStartY = 0

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                mDownX = ev.rawX
                mDownY = ev.rawY
                mStartY = mParams.y
            }
            val dy = abs(ev.rawY - mDownY)
            // Takes the gesture only while floating, and only when the finger moved vertically
            // beyond the touch slop and more than sideways; 30 px down and 5 px across with a slop
            // of 24 qualifies.
            return !mFull && ev.actionMasked == MotionEvent.ACTION_MOVE && dy > mSlop && dy > abs(ev.rawX - mDownX)
        }

        override fun onTouchEvent(ev: MotionEvent): Boolean {
            if (ev.actionMasked == MotionEvent.ACTION_MOVE) {
                // The window follows the finger from the y it had at ACTION_DOWN and never goes
                // above 0.
                mWrapper?.y = maxOf(0, mStartY + (ev.rawY - mDownY).toInt())
            }
            return true
        }
    }
}
