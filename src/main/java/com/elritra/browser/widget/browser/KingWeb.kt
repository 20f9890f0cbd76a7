/*
 * Wraps one browser tab: a WebView, a home-page view shown in place of the local fingertip.html
 * asset, a read-only title field, a refresh/stop button, a progress bar and a cover image used
 * when tabs are shown as a list. A container drives it through setState with the STATE_* constants
 * and learns about taps and drags through KingWebController. The WebViewClient and WebChromeClient
 * subclasses keep mCurrentUrl, mCurrentTitle and mWebData up to date, block listed ad domains, and
 * inject scripts once a page loads. Those scripts report back as JSON through the four JavaScript
 * interface objects.
 */
package com.elritra.browser.widget.browser

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.RequiresApi

import com.google.android.gms.analytics.HitBuilders
import com.google.gson.JsonSyntaxException
import com.elritra.browser.R
import com.elritra.browser.activity.FingerBrowserController
import com.elritra.browser.app.FingerApp
import com.elritra.browser.data.WebData
import com.elritra.browser.data.WebVideoData
import com.elritra.browser.db.DBManager
import com.elritra.browser.db.bean.HomeBookmarkBean
import com.elritra.browser.db.bean.WebAdBean
import com.elritra.browser.db.dao.WebAdBeanDao
import com.elritra.browser.extensions.compressByRatio
import com.elritra.browser.extensions.dp2px
import com.elritra.browser.extensions.encryptMd5
import com.elritra.browser.extensions.getUrlDomainName
import com.elritra.browser.extensions.hideViewOnYTopWithAnim
import com.elritra.browser.extensions.isForbiddenUrl
import com.elritra.browser.extensions.kingLog
import com.elritra.browser.extensions.loadJs
import com.elritra.browser.extensions.moveViewOnYWithAnim
import com.elritra.browser.extensions.netAvailable
import com.elritra.browser.extensions.progressAnim
import com.elritra.browser.extensions.showViewOnYTopWithAnim
import com.elritra.browser.manager.AdBlockManager
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.manager.JsManager
import com.elritra.browser.net.GsonProvider
import com.elritra.browser.rx.RxBus
import com.elritra.browser.rx.event.HomeBookmarkInsertAction
import com.elritra.browser.widget.CommonDialog

import java.net.URISyntaxException
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.abs

/**
 * mInBackground keeps the constructor from moving mHomePageView into this tab. A non-null mWebData
 * is treated as a saved tab: its URL is reloaded after a delay.
 */
@SuppressLint("ViewConstructor")
class KingWeb(context: Context?, private var mHomePageView: BrowserHome?, private var mWebData: WebData? = null,
              private var mBrowserController: FingerBrowserController?, private var mInBackground: Boolean = false)
    : FrameLayout(context), View.OnClickListener {
    /**
     * Callbacks for the container of KingWeb
     */
    interface KingWebController {

        /**
         * Called with true once a vertical drag on the cover passes the threshold in
         * WebGestureListener.onScroll, and with false when that drag is released.
         */
        fun onWebOperate(operating: Boolean)

        /**
         * Fired both by a click on the cover and by a single tap detected on it, so a container
         * may receive it twice for one touch.
         */
        fun onWebChecked(web: KingWeb)

        fun onWebRemoved(kingWeb: KingWeb)
    }

    private val TAG = KingWeb::class.java.simpleName
    /**
     * Created in a property initializer declared above the init block, so it already exists when
     * initView configures it.
     */
    var mWebView: WebView = WebView(context)
    /**
     * Marks whether this tab is the selected one. It starts as true so that page callbacks update
     * this view's controls before setState is first called; setState also copies it into mWebData.
     */
    private var mChecked: Boolean = true
    /**
     * Holds the saved URL between construction and the delayed load posted in initView.
     */
    private var mRestoredUrl: String? = null
    /**
     * Set both in onPageStarted and when progress reaches 100. Many branches compare it with the
     * fingertip.html asset URL to decide whether the home view or the WebView is shown.
     */
    var mCurrentUrl: String? = null
    /**
     * Written only by FormFinder.onFind. A stored value means a cookie snapshot has been seen with
     * no form data yet, and it is cleared once form data with a different cookie has been handled.
     */
    var mCurrentCookie: String? = null
    var mCurrentTitle: String? = null
    /**
     * True only while a cover drag is past its threshold; the cover's ACTION_UP handler uses it to
     * undo the drag.
     */
    private var mWebOperating: Boolean = false
    /**
     * Short-lived: it exists only inside refreshScreenShot, which recycles it and sets it back to
     * null.
     */
    private var mScreenShot: Bitmap? = null
    private var mKingWebController: KingWebController? = null
    /**
     * Fed by the cover's touch listener, for tab selection and dragging in the tab list.
     */
    private val mWebGestureDetector: GestureDetector = GestureDetector(context, WebGestureListener())
    /**
     * Fed by the WebView's own touch listener, for flings in full-screen mode and for long
     * presses.
     */
    private val mWebViewGestureDetector: GestureDetector = GestureDetector(context, WebViewGestureListener())
    /**
     * Recomputed in onPageStarted for the selected tab whenever a whitelist is loaded; otherwise
     * it keeps its last value.
     */
    private var mNeedBlockAd: Boolean = true
    /**
     * Counts every blocked request across all pages of this tab, and nothing in this class resets
     * it.
     */
    private var mAdBlockedNum: Int = 0
    /**
     * Tracks the toolbar position so that toolbarAnim only animates when the state actually
     * changes.
     */
    private var isToolbarShow: Boolean = true

    init {
        // Because mClickHandler is declared below this block, it is still null while initView
        // runs; only onLongPress reads it, and that happens after construction.
        initView(context)
    }

    private var mClickHandler: WebClickHandler? = WebClickHandler(mBrowserController)

    /**
     * Order matters here: inflate the layout, configure settings and clients, register bridges and
     * listeners, attach views, then load the home asset and, for a saved tab, schedule the saved
     * URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initView(context: Context?) {
        inflate(context, R.layout.view_web, this)

        val ws = mWebView.getSettings()
        ws.javaScriptEnabled = true
        ws.allowFileAccess = true
        ws.setSupportZoom(false)
        ws.builtInZoomControls = true
        ws.javaScriptCanOpenWindowsAutomatically = true
        ws.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        ws.useWideViewPort = true
        ws.loadWithOverviewMode = true
        ws.cacheMode = WebSettings.LOAD_DEFAULT
        ws.domStorageEnabled = true
        ws.setDatabaseEnabled(true)
        // In the graph-free mode setting the tab starts with network images blocked; blockImage
        // can change this later.
        ws.blockNetworkImage = AppSettings.isGraphFreeModeOn
        if (Build.VERSION.SDK_INT >= 21) {
            ws.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // Below API 19 images start disabled. onPageFinished turns them on after the first page
        // completes.
        ws.loadsImagesAutomatically = Build.VERSION.SDK_INT >= 19
        // resume() applies this again, so a user-agent change made while the tab was paused takes
        // effect when it resumes.
        ws.userAgentString = AppSettings.ua

        mWebView.setWebViewClient(KingWC())
        mWebView.webChromeClient = KingCC()
        // Each object becomes a global in page JavaScript under the given name, for example
        // kingWeb.toPlay(json). The annotated methods run on a WebView binder thread rather than
        // the UI thread, which is why some of them post their UI work.
        mWebView.addJavascriptInterface(VideoTagFinder(), "kingWeb")
        mWebView.addJavascriptInterface(HomeBookmarkAdd(), "messageHandlers")
        mWebView.addJavascriptInterface(FormFinder(), "formFinder")
        mWebView.addJavascriptInterface(WebAdBlocker(), "adBlocker")
        // Only the URL is used: the download is handed to the controller as an ACTION_VIEW intent,
        // and the user agent, content disposition, MIME type and length are ignored.
        mWebView.setDownloadListener { url, _, _, _, _ ->
            mBrowserController?.toIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        // Returning false lets the WebView still scroll and click normally; the detector only
        // observes the touch stream.
        mWebView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                mWebViewGestureDetector.onTouchEvent(event)
                return false
            }
        })

        // Removing the key listener makes the field read-only, so a tap falls through to onClick
        // and opens the search screen instead of the keyboard.
        findViewById<EditText>(R.id.webTitle)!!.keyListener = null
        findViewById<EditText>(R.id.webTitle)!!.setOnClickListener(this)
        findViewById<ImageView>(R.id.cover)!!.setOnClickListener(this)
        findViewById<ImageView>(R.id.refreshStopBtn)!!.setOnClickListener(this)
        // On ACTION_UP after a drag past the threshold, the position and alpha are restored before
        // the event reaches the detector. Returning the detector's result tells the cover whether
        // it consumed the event.
        findViewById<ImageView>(R.id.cover)!!.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && mWebOperating) {
                mWebOperating = false
                mKingWebController?.onWebOperate(false)
                findViewById<FrameLayout>(R.id.webRootView)!!.translationY = 0f
                findViewById<FrameLayout>(R.id.webRootView)!!.alpha = 1f
            }
            mWebGestureDetector.onTouchEvent(event)
        }

        // putHomePageToWeb detaches mHomePageView from whatever parent holds it, so a tab created
        // in the background leaves it where it is.
        if (!mInBackground) {
            putHomePageToWeb()
        }

        putWebViewToWeb()
        // Every tab starts on the home asset, and at this point mCurrentUrl is still null, so
        // gotoUrl really loads it.
        gotoUrl("file:///android_asset/fingertip.html")

        // Without saved data the tab records the home asset with an empty title.
        if (mWebData == null) {
            mWebData = WebData("file:///android_asset/fingertip.html", "", false)
        } else {
            // For a saved tab, mCurrentUrl is set to the saved URL first. The gotoUrl call below
            // therefore sees a different URL and shows the home view again; if the saved URL is
            // the asset itself, it only calls resetPosition.
            mRestoredUrl = mWebData!!.url
            mCurrentUrl = mWebData!!.url
            mCurrentTitle = mWebData!!.title
            gotoUrl("file:///android_asset/fingertip.html")
            findViewById<EditText>(R.id.webTitle)!!.setText(mCurrentTitle)
            // The saved URL loads 2500 ms later on the thread that built the view; until then the
            // home view is shown with the saved title.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    mRestoredUrl?.let { gotoUrl(it) }
                }
            }, 2500)
        }
    }

    /**
     * Each call adds one to the counter and slides the badge in from the right. Only a call made
     * while the badge is hidden schedules the 2-second hide, so later blocks in the same burst
     * just update the text. Example: with a count of 4, "{number}" in the string resource becomes
     * "5".
     */
    private fun updateAdBlockNumView() {
        mAdBlockedNum = mAdBlockedNum.plus(1)
        findViewById<TextView>(R.id.adBlockNumView)!!.text = resources.getString(R.string.blockNumberAd).replace("{number}", mAdBlockedNum.toString(), false)
        if (!findViewById<TextView>(R.id.adBlockNumView)!!.isShown) {
            Handler().postDelayed({
                findViewById<TextView>(R.id.adBlockNumView)!!.visibility = View.GONE
            }, 2000)
        }
        findViewById<TextView>(R.id.adBlockNumView)!!.visibility = View.VISIBLE
        // Start offset: an already visible badge starts from its current x, and a hidden one
        // starts a full width further right; both animate to 0 over 200 ms.
        val animator = ObjectAnimator.ofFloat(findViewById<TextView>(R.id.adBlockNumView), "translationX",
                if (findViewById<TextView>(R.id.adBlockNumView)!!.isShown)
                    findViewById<TextView>(R.id.adBlockNumView)!!.x
                else
                    findViewById<TextView>(R.id.adBlockNumView)!!.x + findViewById<TextView>(R.id.adBlockNumView)!!.width, 0f)
        animator.duration = 200
        animator.interpolator = DecelerateInterpolator()
        animator.start()
    }

    /**
     * Does nothing if the home view is already a child of homePageBox. Otherwise it clears every
     * child of the home view's current parent, not only the home view, and adds it here.
     */
    private fun putHomePageToWeb() {
        if (findViewById<FrameLayout>(R.id.homePageBox)!!.indexOfChild(mHomePageView) != -1)
            return
        (mHomePageView?.parent as? ViewGroup)?.removeAllViews()
        findViewById<FrameLayout>(R.id.homePageBox)!!.addView(mHomePageView)
    }

    /**
     * Does nothing if the WebView is already a child of webViewBox; otherwise it moves the WebView
     * here.
     */
    private fun putWebViewToWeb() {
        if (findViewById<FrameLayout>(R.id.webViewBox)!!.indexOfChild(mWebView) != -1)
            return
        removeWebViewFromWeb()
        findViewById<FrameLayout>(R.id.webViewBox)!!.addView(mWebView)
    }

    /**
     * Does nothing unless the WebView is a child of webViewBox, so it is safe to repeat.
     */
    private fun removeWebViewFromWeb() {
        if (findViewById<FrameLayout>(R.id.webViewBox)!!.indexOfChild(mWebView) == -1)
            return
        (mWebView.parent as? ViewGroup)?.removeView(mWebView)
    }

    /**
     * The state says which transition the container is making: list view, browsing, or the
     * animations between them. isChecked says whether this is the active tab. mWebData must not be
     * null here, which initView guarantees. After the state-specific work, the trailing block
     * picks the home view or the web content based on mCurrentUrl.
     */
    fun setState(state: Int, isChecked: Boolean) {
        mChecked = isChecked
        mWebData!!.currentChecked = mChecked
        when (state) {
            // Going from the list to browsing: the chosen tab takes the home view back, and the
            // other tabs stay visible under their covers while the animation runs.
            STATE_VIEWTOBROWSE -> {
                if (mChecked) {
                    visibility = View.VISIBLE
                    putHomePageToWeb()
                } else {
                    findViewById<ImageView>(R.id.cover)!!.visibility = View.VISIBLE
                    visibility = View.VISIBLE
                }
            }
            // List mode: every tab shows its cover. Only the selected tab keeps a live WebView;
            // the others detach theirs and are shown only by the bitmap left by refreshScreenShot.
            STATE_VIEW -> {
                findViewById<ImageView>(R.id.cover)!!.visibility = View.VISIBLE
                if (mChecked) {
                    putWebViewToWeb()
                    mWebView.onResume()
                    //刷新当前被选中封面
                    findViewById<ImageView>(R.id.cover)!!.setImageBitmap(null)
                } else
                    removeWebViewFromWeb()
            }
            // Browsing: the selected tab resets its drag offset and alpha, reattaches and resumes
            // the WebView, and hides its cover. Every other tab is hidden, paused and detached.
            STATE_BROWSE -> {
                if (mChecked) {
                    findViewById<FrameLayout>(R.id.webRootView).moveViewOnYWithAnim(0f)
                    findViewById<FrameLayout>(R.id.webRootView)!!.alpha = 1f
                    visibility = View.VISIBLE
                    putWebViewToWeb()
                    mWebView.onResume()
                    findViewById<ImageView>(R.id.cover)!!.visibility = View.GONE
                } else {
                    visibility = View.GONE
                    mWebView.onPause()
                    removeWebViewFromWeb()
                }
            }
            // Going from browsing to the list: the home view is paused and the cover is shown over
            // the live page.
            STATE_BROWSERTOVIEW -> {
                mHomePageView?.doWindowPause()
                visibility = View.VISIBLE
                findViewById<ImageView>(R.id.cover)!!.visibility = View.VISIBLE
            }
        }

        // A tab on the home asset has no WebView image worth showing. The selected tab shows the
        // real home view, and other tabs show the home view's stored screenshot on their cover.
        if (mCurrentUrl.equals("file:///android_asset/fingertip.html")) {
            if (mChecked) {
                findViewById<FrameLayout>(R.id.homePageBox)!!.visibility = View.VISIBLE
                findViewById<ImageView>(R.id.cover)!!.setImageBitmap(null)
            } else
                findViewById<ImageView>(R.id.cover)!!.setImageBitmap(mHomePageView?.mScreenShot)
        } else
            findViewById<FrameLayout>(R.id.homePageBox)!!.visibility = View.GONE
    }

    fun gotoUrl(url: String?) {
        url!!
        if (url == "file:///android_asset/fingertip.html") {
            if (!mCurrentUrl.equals(url)) {
                findViewById<FrameLayout>(R.id.homePageBox)!!.visibility = View.VISIBLE
                mWebView.loadUrl("file:///android_asset/fingertip.html")
            } else
                mHomePageView?.resetPosition()
        } else if (url.isForbiddenUrl())
            mWebView.loadUrl("file:///android_asset/forbiddenpage.html")
        // 如果没网络就从本地加载
        else
        {
            if (context.netAvailable())
                mWebView.getSettings().cacheMode = WebSettings.LOAD_DEFAULT
            else
                mWebView.getSettings().cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            mWebView.loadUrl(url)
        }
    }

    /**
     * Skipped on the home asset and while the layout has no size, because createBitmap throws for
     * a zero width or height. RGB_565 uses 2 bytes per pixel, so a 1080×1920 box needs about 4 MB.
     * The full-size bitmap is recycled right after the scaled copy is set on the cover.
     */
    fun refreshScreenShot() {
        if (mCurrentUrl.equals(
                        "file:///android_asset/fingertip.html") ||
                findViewById<LinearLayout>(R.id.kingWebBox)!!.width == 0
                || findViewById<LinearLayout>(R.id.kingWebBox)!!.height == 0)
            return
        mScreenShot = Bitmap.createBitmap(findViewById<LinearLayout>(R.id.kingWebBox)!!.width,
                findViewById<LinearLayout>(R.id.kingWebBox)!!.height, Bitmap.Config.RGB_565)
        val c = Canvas(mScreenShot!!)
        findViewById<LinearLayout>(R.id.kingWebBox)!!.draw(c)
        findViewById<ImageView>(R.id.cover)!!.setImageBitmap(mScreenShot!!.compressByRatio(0.5f, 0.5f))
        if (mScreenShot != null && !mScreenShot!!.isRecycled) {
            mScreenShot?.recycle()
            mScreenShot = null
        }
    }

    fun browserWeb(): WebView {
        return mWebView
    }

    /**
     * Back and forward navigation prefer the cache. Returning false tells the caller there is no
     * history left, so it can act itself, for example by closing the tab. onClick's refresh
     * switches the cache mode back to LOAD_DEFAULT.
     */
    fun goBack(): Boolean {
        if (mWebView.canGoBack()) {
            mWebView.getSettings().cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            mWebView.goBack()
            return true
        } else
            return false
    }

    fun goForward(): Boolean {
        if (mWebView.canGoForward()) {
            mWebView.getSettings().cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            mWebView.goForward()
            return true
        } else
            return false
    }

    /**
     * pauseTimers stops JavaScript timers for every WebView in the process, not just this tab.
     * resume() must be called to restart them.
     */
    fun pause() {
        mWebView.onPause()
        mWebView.pauseTimers()
    }

    fun resume() {
        mWebView.onResume()
        mWebView.getSettings().userAgentString = AppSettings.ua
        mWebView.resumeTimers()
    }

    fun blockImage(block: Boolean) {
        mWebView.getSettings().blockNetworkImage = block
    }

    fun checkSelf() {
        putHomePageToWeb()
    }

    fun setKingWebController(controller: KingWebController) {
        mKingWebController = controller
    }

    /**
     * The refresh/stop button reads its tag: KingWC sets "stop" when a page starts loading and
     * "refresh" when it finishes. A refresh forces LOAD_DEFAULT, so a page reached through back or
     * forward is fetched again from the network.
     */
    override fun onClick(p0: View?) {
        when (p0!!.id) {
            R.id.refreshStopBtn -> {
                if (findViewById<ImageView>(R.id.refreshStopBtn)!!.tag == "stop")
                    mWebView.stopLoading()
                else if (findViewById<ImageView>(R.id.refreshStopBtn)!!.tag == "refresh") {
                    mWebView.getSettings().cacheMode = WebSettings.LOAD_DEFAULT
                    mWebView.reload()
                }
            }

            R.id.cover ->
                mKingWebController?.onWebChecked(this)

            R.id.webTitle ->
                mBrowserController?.toSearchActivity(mCurrentUrl)
        }
    }

    /**
     * Never null after construction, because initView always fills mWebData.
     */
    fun getKingWebData(): WebData {
        return mWebData!!
    }

    // 转义后再拼入js字符串,避免引号等字符破坏脚本
    private fun escapeJs(value: String?): String? {
        return value?.replace("\\", "\\\\")?.replace("'", "\\'")?.replace("\n", "\\n")?.replace("\r", "\\r")
    }

    /**
     * Receives a JSON description of a video found on the page, opens the controller's video
     * window with its source and title, and sends an analytics event labelled "title(src)".
     * Malformed JSON is dropped without notice.
     */
    private inner class VideoTagFinder {
        @JavascriptInterface
        fun toPlay(result: String) {
            kingLog(TAG, result)
            try {
                val gson = GsonProvider.gson
                val webVideoData = gson?.fromJson(result, WebVideoData::class.java)
                webVideoData?.let {
                    mBrowserController?.showVideoWindow(it.videoSrc, it.title, false)
                    FingerApp.getTracker()?.send(HitBuilders.EventBuilder()
                            .setCategory(context.getString(R.string.ga_category_video))
                            .setAction(context.getString(R.string.ga_event_video_play_click))
                            .setLabel(webVideoData.title + "(" + webVideoData.videoSrc + ")")
                            .build())
                }
            } catch (e: JsonSyntaxException) {
            }
        }
    }

    /**
     * A script reports the page cookie, together with any filled-in form data.
     */
    private inner class FormFinder {

        @JavascriptInterface
        fun onFind(cookieStr: String, userData: String) {
            // An empty userData is only a snapshot, and it is kept only if no cookie is stored
            // yet. Non-empty data is processed only when its cookie differs from the stored one.
            // Example: a stored "a=1" followed by a submit still carrying "a=1" is ignored.
            if (userData.isEmpty()) {
                if (mCurrentCookie == null)
                    mCurrentCookie = cookieStr
            } else {
                if (cookieStr != mCurrentCookie) {
                    val gson = GsonProvider.gson
                    val formFinderData = gson?.fromJson(userData, FormFinderData::class.java)
                    // The return inside let is a non-local return that leaves onFind, so a
                    // rejected account leaves mCurrentCookie as it was. Only a parse result of
                    // null, or an account passed to the controller, reaches the reset below. The
                    // controller call is posted to the UI thread because this runs on the
                    // JavaScript bridge thread.
                    formFinderData?.let {
                        // Only the page's own host: the account is filled into the site it is stored under.
                        if (it.host.isNullOrEmpty() || it.host != mCurrentUrl?.getUrlDomainName() ||
                                it.account.isNullOrEmpty() ||
                                it.pwd.isNullOrEmpty()){
                            return
                        }
                        post { mBrowserController?.onWebAccount(formFinderData.host, formFinderData.account, formFinderData.pwd) }
                    }

                    mCurrentCookie = null
                }
            }
        }
    }

    // 首页添加书签
    private inner class HomeBookmarkAdd {
        /**
         * The page sends the site as JSON. Its fields are copied into a HomeBookmarkBean, with
         * userWebID derived from sl through encryptMd5, and the bean is published on RxBus for
         * insertion. Then addCallback is run with the id so the page can react. The pattern SSSS
         * pads milliseconds to four digits, so 123 ms is written as 0123.
         */
        @JavascriptInterface
        fun AddSiteMessageHandler(result: String) {
            try {
                val webHomeBookmarkData = GsonProvider.gson?.fromJson(result, WebHomeBookmarkData::class.java) ?: return
                val homeBookmarkBean = HomeBookmarkBean()
                homeBookmarkBean.userWebID = webHomeBookmarkData.sl.encryptMd5(true)
                homeBookmarkBean.serverId = webHomeBookmarkData.id
                homeBookmarkBean.serverUrl = webHomeBookmarkData.sl
                homeBookmarkBean.serverName = webHomeBookmarkData.sn
                homeBookmarkBean.serverImage = webHomeBookmarkData.ln
                homeBookmarkBean.editState = 1
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").format(Date())
                homeBookmarkBean.addTime = time
                homeBookmarkBean.updateTime = time
                homeBookmarkBean.from = 2
                RxBus.postEvent(HomeBookmarkInsertAction(homeBookmarkBean))
                val addCallback = "addCallback('${webHomeBookmarkData.id}')"
                post { mWebView.loadJs(addCallback) }
            } catch (ex: JsonSyntaxException) {
            }
        }

    }

    /**
     * Saves a user-selected ad element reported by the page. onPageFinished later reads these
     * records by domain and asks the page to hide them again. The DAO session must exist, because
     * the !! throws otherwise.
     */
    private inner class WebAdBlocker {
        @JavascriptInterface
        fun blockAd(result: String) {
            kingLog(TAG, result)
            try {
                val webAdBean = GsonProvider.gson?.fromJson(result, WebAdBean::class.java) ?: return
                val adBeanDao = DBManager.getDaoSession()!!.webAdBeanDao
                adBeanDao.save(webAdBean)
            } catch (ex: JsonSyntaxException) {
            }
        }
    }

    // 获得网页url
    private inner class KingWC : WebViewClient() {
        /**
         * The URL and back/forward state are reported for every tab, but the controls change only
         * for the selected tab. The home asset hides the WebView and the refresh button and brings
         * the bottom toolbar back. Any other page shows the button as "stop" and decides blocking
         * from the lowercased domain against the whitelist.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            mCurrentUrl = url
            mBrowserController?.onUrlChanged(mCurrentUrl!!, mWebView.canGoBack(), mWebView.canGoForward())
            if (mChecked) {
                if (mCurrentUrl.equals("file:///android_asset/fingertip.html")) {
                    mWebView.visibility = View.GONE
                    findViewById<FrameLayout>(R.id.homePageBox)!!.visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.refreshStopBtn)!!.visibility = View.INVISIBLE
                    mBrowserController?.bottomToolbarAnim(true)
                } else {
                    mWebView.visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.homePageBox)!!.visibility = View.GONE
                    findViewById<ImageView>(R.id.refreshStopBtn)!!.visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.refreshStopBtn)!!.setImageResource(R.drawable.icon_edittext_clear)
                    findViewById<ImageView>(R.id.refreshStopBtn)!!.tag = "stop"
                    AdBlockManager.mWebAdWhiteList?.let {
                        mNeedBlockAd = !it.contains(mCurrentUrl!!.getUrlDomainName().toLowerCase())
                    }
                }
            }
        }

        /**
         * For every saved ad record on this host, the escaped fields are passed in order to
         * autoBlockUserAd in the page. The button is then switched to "refresh", and images are
         * enabled that were disabled at startup below API 19. url and view are assumed non-null.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            val host = url!!.getUrlDomainName()
            val adBeanDao = DBManager.getDaoSession()!!.webAdBeanDao
            val halfAd = adBeanDao.queryBuilder().where(WebAdBeanDao.Properties.Domain.eq(host)).list()
            for (i in 0 until halfAd.size) {
                val tid = escapeJs(halfAd[i].tid)
                val tn = escapeJs(halfAd[i].tn)
                val src = escapeJs(halfAd[i].src)
                val href = escapeJs(halfAd[i].href)
                val cotent = escapeJs(halfAd[i].cotent)
                view!!.loadJs("autoBlockUserAd('$tid','$tn','$src','$href','$cotent')")
            }
            findViewById<ImageView>(R.id.refreshStopBtn)!!.setImageResource(R.drawable.icon_web_refresh)
            findViewById<ImageView>(R.id.refreshStopBtn)!!.tag = "refresh"
            if (!view!!.settings.loadsImagesAutomatically)
                view.settings.loadsImagesAutomatically = true
        }

        /**
         * Any certificate error cancels the load, and the user is not given a choice to continue.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            handler?.cancel()
        }

        /**
         * Called by WebView below API 24. Web schemes load normally, after the form-finder script
         * has been injected into the page being left, unless the URL is forbidden. mailto: becomes
         * a send intent, and every other scheme is kept from the WebView by returning true.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            url ?: return false
            if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                if (url.isForbiddenUrl()) {
                    if (view != null)
                        view.loadUrl("file:///android_asset/forbiddenpage.html")
                    return true
                }
                if (url != "file:///android_asset/fingertip.html")
                    view?.let { it.loadJs(JsManager.mFormFinderJs) }
                return false
            } else if (url.contains("mailto:")) {
                val mailTo = MailTo.parse(url)
                val i = Intent(Intent.ACTION_SEND)
                i.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
                i.putExtra(Intent.EXTRA_TEXT, mailTo.body)
                i.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
                i.putExtra(Intent.EXTRA_CC, mailTo.cc)
                i.type = "message/rfc822"
                mBrowserController?.toIntent(i)
                view?.reload()
                return true
            }
            else {
                // Example: a tel: link on a site whose forbid count is 0 or 1 shows a prompt, and
                // the ACTION_VIEW intent is sent only on "open". With a count of 2 or more, or
                // with no current URL, the link is dropped silently.
                val fromWebHost = mCurrentUrl?.let { it.getUrlDomainName() }
                // 该网站被禁止的次数小于2时才提示打开第三方应用
                if (fromWebHost != null && AppSettings.getThirdAppSchemeForbidNumber(fromWebHost) < 2) {
                    try {
                        val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                        mBrowserController?.let {
                            it.showCommonDialog(null,
                                    getContext().getString(R.string.browserTo3dAppPrompt),
                                    getContext().getString(R.string.cancel),
                                    getContext().getString(R.string.open), true,
                                    object : CommonDialog.BtnClickCallback {
                                        override fun onCancel() {
                                        }

                                        override fun onConfirm() {
                                            mBrowserController?.toIntent(intent)
                                        }
                                    })
                        }
                    } catch (ex: URISyntaxException) {
                    } catch (ex: ActivityNotFoundException) {
                    }

                    return true
                }
                return true
            }
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            request ?: return true
            val url = request.url.toString()
            url ?: return false
            if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                if (url.isForbiddenUrl()) {
                    view?.loadUrl("file:///android_asset/forbiddenpage.html")
                    return true
                }
                if (url != "file:///android_asset/fingertip.html")
                    view?.let { it.loadJs(JsManager.mFormFinderJs) }
                return false
            } else if (url.contains("mailto:")) {
                val mailTo = MailTo.parse(url)
                val i = Intent(Intent.ACTION_SEND)
                i.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
                i.putExtra(Intent.EXTRA_TEXT, mailTo.body)
                i.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
                i.putExtra(Intent.EXTRA_CC, mailTo.cc)
                i.type = "message/rfc822"
                mBrowserController?.toIntent(i)
                view?.reload()
                return true
            }
            else {
                val fromWebHost = mCurrentUrl?.getUrlDomainName() ?: return true
                val forbidNumber = AppSettings.getThirdAppSchemeForbidNumber(fromWebHost)
                // 该网站被禁止的次数小于2时才提示打开第三方应用
                if (forbidNumber < 2) {
                    try {
                        val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                        mBrowserController?.let {
                            it.showCommonDialog(null,
                                    getContext().getString(R.string.browserTo3dAppPrompt),
                                    getContext().getString(R.string.cancel),
                                    getContext().getString(R.string.open), true,
                                    object : CommonDialog.BtnClickCallback {
                                        override fun onCancel() {
                                        }

                                        override fun onConfirm() {
                                            mBrowserController?.toIntent(intent)
                                        }
                                    })
                        }
                    } catch (ex: URISyntaxException) {
                    } catch (ex: ActivityNotFoundException) {
                    }
                    return true
                }
                return true
            }
        }

        /**
         * Runs on a WebView background thread, so the badge update is posted to its view. An empty
         * WebResourceResponse answers a blacklisted domain without any network request. Both the
         * per-page mNeedBlockAd flag and the global auto-block setting must be on.
         */
        override fun shouldInterceptRequest(view: WebView?, url: String): WebResourceResponse? {
            if (mNeedBlockAd && AppSettings.isAutoBlockWebAd) {
                AdBlockManager.mWebAdBlackList?.let {
                    if (it.contains(url.getUrlDomainName().toLowerCase())) {
                        findViewById<TextView>(R.id.adBlockNumView)!!.post { updateAdBlockNumView() }
                        return WebResourceResponse(null, null, null)
                    }
                }
            }
            return super.shouldInterceptRequest(view, url)
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            request ?: return super.shouldInterceptRequest(view, request)
            val url = request.url!!.toString()
            if (mNeedBlockAd && AppSettings.isAutoBlockWebAd) {
                AdBlockManager.mWebAdBlackList?.let {
                    if (it.contains(url.getUrlDomainName().toLowerCase())) {
                        findViewById<TextView>(R.id.adBlockNumView)!!.post { updateAdBlockNumView() }
                        return WebResourceResponse(null, null, null)
                    }
                }
            }
            return super.shouldInterceptRequest(view, request)
        }
    }

    // Title and progress
    private inner class KingCC : WebChromeClient() {
        /**
         * At 100% the final URL is recorded, the controller is notified, and, except on the home
         * asset, the video, ad-blocking and form scripts are injected. formFind then receives the
         * first saved account and password for this host, or two empty strings when none are
         * saved. Example: with two saved accounts, only accounts[0] is filled.
         */
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            if (newProgress >= 100) {
                findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
                mCurrentUrl = view!!.url
                mWebData!!.url = mCurrentUrl // 用于网页挂起恢复
                mBrowserController?.onUrlChanged(mCurrentUrl!!, mWebView.canGoBack(), mWebView.canGoForward())
                if (mCurrentUrl!! != "file:///android_asset/fingertip.html") {
                    view.loadJs(JsManager.mVideoJs)
                    view.loadJs(JsManager.mBlockAdJs)
                    view.loadJs(AdBlockManager.mWebAdJsString)
                    mCurrentUrl?.let {
                        val host = it.getUrlDomainName()
                        host?.let {
                            val accounts = AppSettings.getWebAccountData(it)
                            view.loadJs(JsManager.mFormFillJs)
                            view.loadJs("javascript:formFind('${escapeJs(if (accounts.isEmpty()) {
                                ""
                            } else {
                                accounts[0].account
                            })}','${escapeJs(if (accounts.isEmpty()) {
                                ""
                            } else {
                                accounts[0].pwd
                            })}')")
                           }
                    }
                }
            } else {
                // Loading state
                if (!findViewById<ProgressBar>(R.id.progressBar)!!.isShown) {
                    findViewById<ProgressBar>(R.id.progressBar)!!.progress = 0
                    findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.VISIBLE
                }
                findViewById<ProgressBar>(R.id.progressBar)!!.progressAnim(newProgress)

            }
        }

        /**
         * The title is stored in mWebData for restoring the tab. The controller needs a non-null
         * title, because of the !! on mCurrentTitle.
         */
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            mCurrentTitle = title
            mWebData!!.title = mCurrentTitle
            // 网页首页标题作为下拉预览搜索框的空字符串
            if (title.equals(resources.getString(R.string.homePage)))
                findViewById<EditText>(R.id.webTitle)!!.setText(null)
            else
                findViewById<EditText>(R.id.webTitle)!!.setText(title)
            mBrowserController?.onTitleChanged(mCurrentTitle!!)
        }

        /**
         * Any open permission dialog is dismissed first. Origins longer than 50 characters are
         * cut, so a 60-character origin shows its first 50 characters followed by "...". With
         * retain set to true, the WebView remembers the answer for that origin.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            mBrowserController?.dismissPermissionDialog()
            val url = StringBuilder()
            if (origin != null) {
                if (origin.length > 50) {
                    url.append(origin.subSequence(0, 50))
                    url.append("...")
                } else
                    url.append(origin)
            }
            val ok = resources.getString(R.string.allow)
            val cancel = resources.getString(R.string.notAllow)
            val retain = true
            mBrowserController?.showCommonDialog(
                    message = url.toString() + resources.getString(R.string.webPageRequestLocationPrompt),
                    cancelBtnText = cancel,
                    confirmBtnText = ok,
                    cancelAble = true,
                    listener = object : CommonDialog.BtnClickCallback {
                        override fun onCancel() {
                            callback?.invoke(origin, false, retain)
                        }

                        override fun onConfirm() {
                            callback?.invoke(origin, true, retain)
                        }
                    })
        }
    }

    /**
     * Receives touches on the cover, which sits over the tab in list mode.
     */
    inner class WebGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            mKingWebController?.onWebChecked(this@KingWeb)
            return true
        }

        /**
         * The root follows the finger by the total vertical offset since the down event.
         * distanceY, however, is only the change since the previous scroll event, so the threshold
         * needs one fast step. Example: at density 3, 10 dp is 30 px, so one step of 40 px that is
         * mostly vertical starts the drag and dims the tab to 0.7.
         */
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            findViewById<FrameLayout>(R.id.webRootView)!!.translationY = e2.rawY - e1!!.rawY
            if (abs(distanceY) > context.dp2px(10.0f) && abs(distanceY) > abs(distanceX)) {
                mWebOperating = true
                mKingWebController?.onWebOperate(true)
                findViewById<FrameLayout>(R.id.webRootView)!!.alpha = 0.7f
            }
            return true
        }
    }

    inner class WebViewGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Only in full-screen mode. Velocity is scaled to a percentage of the device's maximum
         * fling velocity. Example: with a maximum of 24000 px/s, velocityY −3000 gives −12.5 and
         * hides the toolbars, while anything between −10 and 10 changes nothing.
         */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (AppSettings.isFullScreenModeOn) {
                val configuration = ViewConfiguration.get(context)
                val yVelocity = 100 * velocityY / configuration.scaledMaximumFlingVelocity
                if (yVelocity < -10)
                    toolbarAnim(false)
                else if (yVelocity > 10)
                    toolbarAnim(true)
            }
            return super.onFling(e1, e2, velocityX, velocityY)
        }

        /**
         * requestFocusNodeHref fills the message with the link under the finger and sends it to
         * mClickHandler. setData is given the page domain, the touch point in dp rather than
         * pixels, and the WebView's hit test result.
         */
        override fun onLongPress(e: MotionEvent) {
            super.onLongPress(e)
            val msg = mClickHandler!!.obtainMessage()
            if (msg != null) {
                msg.target = mClickHandler
                mWebView.requestFocusNodeHref(msg)
                mCurrentUrl?.let { url ->
                    val scale = resources.displayMetrics.density
                    val x = e.x / scale
                    val y = e.y / scale
                    val result = mWebView.hitTestResult
                    mClickHandler!!.setData(url.getUrlDomainName(), x, y, result)
                }
            }
        }
    }

    /**
     * Moves the top toolbar and asks the controller to move the bottom one in the same direction.
     * Repeated calls in the same direction do nothing.
     */
    private fun toolbarAnim(show: Boolean) {
        if (show) {
            if (!isToolbarShow) {
                findViewById<RelativeLayout>(R.id.topToolbarBox).showViewOnYTopWithAnim()
                mBrowserController?.bottomToolbarAnim(true)
                isToolbarShow = true
            }
        } else {
            if (isToolbarShow) {
                findViewById<RelativeLayout>(R.id.topToolbarBox).hideViewOnYTopWithAnim()
                mBrowserController?.bottomToolbarAnim(false)
                isToolbarShow = false
            }
        }
    }

    /**
     * Destroys the WebView and drops the controller, container, home view and screenshot
     * references, so any later callback finds them null. The tab must not be used after this call.
     */
    fun destroyView() {
        mWebView.destroy()
        mBrowserController = null
        mKingWebController = null
        mHomePageView = null
        mScreenShot = null
    }

    /**
     * Values for setState's state argument.
     */
    companion object {

        val STATE_VIEW = 1001
        val STATE_BROWSE = 1002
        val STATE_VIEWTOBROWSE = 1003
        val STATE_BROWSERTOVIEW = 1004
    }

}
