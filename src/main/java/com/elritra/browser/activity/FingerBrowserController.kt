/*
 * Declares the operations the browser screen offers to the views it hosts. These cover navigation
 * and search, and reporting page state such as URL, title, back/forward availability and window
 * count. They also cover long-press and saved-account events, sharing and downloads, permission
 * requests and dialogs, and full-screen or windowed video playback. The interface holds no state
 * and requires no order of calls; implementers decide what each call does.
 */
package com.elritra.browser.activity

import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebView
import com.elritra.browser.widget.CommonDialog
import net.telsario.videosdk.player.IjkPlayer

/**
 * 浏览器界面（BrowserActivity）提供给 FingerBrowser、KingWeb、BrowserHome 的操作
 */
interface FingerBrowserController {
    fun toQrCodeScan()
    fun onReqHomeData()
    fun onToWindowMode()
    fun onToFullScreenMode()
    fun onToUrl(url: String)
    fun onToWeatherPage()
    /**
     * canBack and canNext say whether the page history allows going back and forward at the moment
     * the URL changed.
     */
    fun onUrlChanged(url: String, canBack: Boolean, canNext: Boolean)
    fun onTitleChanged(title: String)
    fun onWebCountChanged(count: Int)
    fun onShowTabsFullScreen(fullScreen: Boolean)
    /**
     * host, url and hitTestResult may each be null; pointX and pointY give the press position.
     */
    fun onWebLongPress(host: String?, pointX: Float, pointY: Float, url: String?, hitTestResult: WebView.HitTestResult?)
    fun onWebAccount(hostname: String, username: String, password: String)
    fun toSearchActivity(initContent: String?)
    fun toRequestLocationPermission()
    fun toNewsWebActivity(url: String)
    fun downloadFile(url: String, name: String, thumbnail: String?)
    fun toShare(title: String, content: String, url: String, bitmap: Bitmap?)
    fun requestOrientation(orientation: Int)
    fun showFullScreenVideo(ijkPlayer: IjkPlayer)
    fun exitFullScreenVideo()
    fun pauseFullScreenVideo()
    fun finishVideo()
    fun showVideoWindow(url: String, name: String, isLocal: Boolean)
    fun bottomToolbarAnim(show: Boolean)
    fun toIntent(intent: Intent)
    /**
     * title defaults to null, so Kotlin callers may pass only the message, the two button texts,
     * cancelAble and the listener.
     */
    fun showCommonDialog(title: String? = null, message: String, cancelBtnText: String?, confirmBtnText: String?,
                         cancelAble: Boolean, listener: CommonDialog.BtnClickCallback)
    fun dismissPermissionDialog()
    fun toDownload(url: String)
}
