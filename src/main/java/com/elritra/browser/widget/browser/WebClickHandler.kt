/*
 * Forwards a web page long press to the controller on the main thread. setData records the host,
 * touch point and hit test before the message arrives, and handleMessage adds the "url" entry from
 * the message.
 */
package com.elritra.browser.widget.browser

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import com.elritra.browser.activity.FingerBrowserController

/**
 * 网页长按：收到 requestFocusNodeHref 的结果（"url"、"title"、"src"）后交给 controller 显示菜单
 */
class WebClickHandler(private val controller: FingerBrowserController?) : Handler(Looper.getMainLooper()) {
    private var mHost: String? = null
    private var mX = 0f
    private var mY = 0f
    private var mResult: WebView.HitTestResult? = null

    fun setData(host: String?, x: Float, y: Float, hitTestResult: WebView.HitTestResult?) {
        mHost = host
        mX = x
        mY = y
        mResult = hitTestResult
    }

    override fun handleMessage(msg: Message) {
        // A null controller drops the press; a missing "url" entry is passed on as null.
        controller?.onWebLongPress(mHost, mX, mY, msg.data.getString("url"), mResult)
    }
}
