/*
 * Hosts the browser's tabs as full-screen-width KingWeb views placed side by side in the webBox
 * row inside a horizontal scroller, and switches between a full-screen mode and a zoomed-out
 * window (tab overview) mode. Tabs are created, restored, selected and removed here. Every change
 * to the tab set is written back through AppSettings, so a later start can rebuild the same tabs.
 * mCurrentWeb and mCurrentWebState are shared by all paths: the scroll position follows the
 * current tab, and additions are refused while a mode change is animating. KingWeb calls back into
 * this class through KingWebController when a tab is checked, operated or removed.
 */
package com.elritra.browser.widget.browser

import android.animation.Animator
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.elritra.browser.R
import com.elritra.browser.activity.FingerBrowserController
import com.elritra.browser.data.WeatherData
import com.elritra.browser.data.WebData
import com.elritra.browser.data.WebsiteData
import com.elritra.browser.db.bean.HotWordBean
import com.elritra.browser.db.bean.NewsCategoryBean
import com.elritra.browser.db.bean.SectionBean
import com.elritra.browser.db.bean.WebsiteBean
import com.bumptech.glide.Glide
import com.elritra.browser.extensions.autoAddScheme
import com.elritra.browser.extensions.dp2px
import com.elritra.browser.extensions.hideViewByChangeWidth
import com.elritra.browser.extensions.screenWidth
import com.elritra.browser.extensions.toast
import com.elritra.browser.extensions.zoomViewWithAnim
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.widget.ScanResultDialog
import com.elritra.browser.widget.ScrollableHorizontalScrollView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.URLEncoder

class FingerBrowser(context: Context?, browserController: FingerBrowserController?) :
    FrameLayout(context), KingWeb.KingWebController {
    /**
     * The selected tab. It stays null until a tab is first selected; currentWeb() then falls back
     * to the first child of webBox.
     */
    private var mCurrentWeb: KingWeb? = null
    private var mBrowserController: FingerBrowserController? = browserController
    /**
     * Holds one of the companion constants and starts in full-screen mode. It becomes
     * STATE_ANIMING only while a zoom animation started by stateChange is running.
     */
    private var mCurrentWebState = STATE_FULL
    /**
     * A single home view is shared by every KingWeb created here, so its refresh, screenshot and
     * position calls act on the home page of every tab.
     */
    private var mHomePageView: BrowserHome = BrowserHome(context, mBrowserController)
    private val mMaxTabNum = 20
    private fun initView(context: Context?) {
        inflate(context, R.layout.view_finger_browser, this)
        // With page recovery on, the saved tabs are rebuilt. Otherwise the browser starts with one
        // blank tab.
        if (AppSettings.isPageRecovery()) {
            restoreBrowserData()
        } else {
            addNewWeb(null)
        }
    }

    /**
     * Rebuilds the saved tabs in their stored order and selects the one marked currentChecked, or
     * index 0 when none is marked. An empty or missing list falls back to a single blank tab.
     */
    private fun restoreBrowserData() {
        val webDatas = AppSettings.getFingerBrowserData()
        if (webDatas == null || webDatas.isEmpty()) {
            addNewWeb(null)
            return
        }
        var checkedIndex = 0
        for (i in webDatas.indices) {
            if (webDatas[i].currentChecked) {
                checkedIndex = i
                break
            }
        }
        // Appending every unchecked tab and then inserting the checked one at its own index keeps
        // the saved order. For 3 tabs with index 1 checked, tab 0 goes to position 0, tab 2 to
        // position 1, and the checked tab is inserted at 1, giving 0, 1, 2.
        for (i in webDatas.indices) {
            if (i != checkedIndex) {
                addNewWebInBackground(webDatas[i], inBackGround = true)
            }
        }
        addNewWebInBackground(webDatas[checkedIndex], checkedIndex, false)
        val webs = (0 until webDatas.size).filter { it != checkedIndex }
            .map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }
        // The background tabs switch to browse state without animation. Only the checked tab
        // animates, once it has been laid out.
        webs.forEach { web -> web.setState(KingWeb.STATE_BROWSE, false) }
        val checkedWeb =
            findViewById<LinearLayout>(R.id.webBox).getChildAt(checkedIndex) as KingWeb
        // The scroll target is mWeb.left, which is only valid after layout. Selection and the
        // count report therefore wait for the first global layout, and the listener removes itself
        // so this runs once.
        checkedWeb.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                checkedWeb.viewTreeObserver.removeOnGlobalLayoutListener(this)
                checkedWeb.setState(KingWeb.STATE_BROWSE, true)
                setCurrentWeb(checkedWeb, true)
                mBrowserController?.onWebCountChanged(webDatas.size)
            }
        })
    }

    private fun currentWeb(): KingWeb? {
        if (mCurrentWeb == null) {
            mCurrentWeb = findViewById<LinearLayout>(R.id.webBox).getChildAt(0) as? KingWeb?
        }
        return mCurrentWeb
    }

    /**
     * Caps the tab count at mMaxTabNum (20) and shows a toast when the cap is reached. Callers
     * stop when it returns true.
     */
    private fun isTabMax(): Boolean {
        val full = findViewById<LinearLayout>(R.id.webBox).childCount >= mMaxTabNum
        if (full) context.toast(resources.getString(R.string.tabMax))
        return full
    }

    /**
     * Appends a tab, makes it current and scrolls to it. The call is ignored at the tab cap or
     * while a mode animation is running.
     */
    fun addNewWeb(data: WebData?) {
        if (isTabMax()) return
        if (mCurrentWebState == STATE_ANIMING) {
            return
        }
        // The previously current tab is put into view state before the new one takes over.
        mCurrentWeb?.setState(KingWeb.STATE_VIEW, false)
        val web = KingWeb(context, mHomePageView, data, mBrowserController)
        web.setKingWebController(this@FingerBrowser)
        findViewById<LinearLayout>(R.id.webBox)
            .addView(web, findViewById<LinearLayout>(R.id.webBox).childCount)
        val params = web.layoutParams as LinearLayout.LayoutParams
        // Each tab is exactly one screen wide, so scrolling to a tab's left edge shows that tab
        // alone in full-screen mode.
        params.width = web.context.screenWidth()
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        web.layoutParams = params
        // The new tab is selected only after its first layout, because setCurrentWeb scrolls to
        // its left coordinate.
        web.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                web.viewTreeObserver.removeOnGlobalLayoutListener(this)
                setCurrentWeb(web, false)
            }
        })
        mBrowserController?.onWebCountChanged(findViewById<LinearLayout>(R.id.webBox).childCount)
        saveFingerData()
    }

    /**
     * Inserts a tab without selecting or scrolling to it. The position default is evaluated at
     * each call, so it appends after the current children. This path does not check the tab cap
     * itself; openInBackground checks it before calling.
     */
    private fun addNewWebInBackground(
        data: WebData?,
        position: Int = findViewById<LinearLayout>(R.id.webBox).childCount,
        inBackGround: Boolean
    ) {
        val web = KingWeb(context, mHomePageView, data, mBrowserController, inBackGround)
        web.setKingWebController(this@FingerBrowser)
        findViewById<LinearLayout>(R.id.webBox).addView(web, position)
        val params = web.layoutParams as LinearLayout.LayoutParams
        params.width = web.context.screenWidth()
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        web.layoutParams = params
        mBrowserController?.onWebCountChanged(findViewById<LinearLayout>(R.id.webBox).childCount)
        saveFingerData()
    }

    /**
     * A null url opens nothing. The new tab starts with an empty title and a false currentChecked
     * flag.
     */
    fun openInBackground(url: String?) {
        if (isTabMax()) return
        if (url != null) {
            addNewWebInBackground(
                WebData(
                    url, "", false
                ), inBackGround = true
            )
        }
    }

    /**
     * The tab cap and the animation guard are applied inside addNewWeb.
     */
    fun openInNewWindow(url: String?) {
        if (url != null) {
            addNewWeb(
                WebData(
                    url, "", false
                )
            )
        }
    }

    fun copyUrlToClipboard(url: String) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("fingerCopyLink", url))
        context.toast(R.string.copyToClipboardFinished)
    }

    fun openUrlInExternalBrowser(url: String) {
        mBrowserController?.toIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    // 以 WebView 默认（手机）标识打开，下次 resume 时恢复设置中的标识
    fun openWebInMobileMode(url: String) {
        // Only the current tab's WebView settings change here; the other tabs keep their user
        // agent.
        currentWeb()?.browserWeb()?.settings?.userAgentString = null
        toUrl(url)
    }

    fun openInIncognito(url: String) {
        // The incognito setting is switched on globally before the new tab is created.
        AppSettings.setIncognitoModeOn(true)
        openInNewWindow(url)
    }

    fun sharePic(host: String, imageUrl: String) {
        mBrowserController?.toShare(host, imageUrl, imageUrl, null)
    }

    fun shareLink(host: String, url: String) {
        mBrowserController?.toShare(host, url, url, null)
    }

    fun savePic(imageUrl: String) {
        mBrowserController?.toDownload(imageUrl)
    }

    /**
     * The image address is URL-encoded as UTF-8 so it can be passed as a single query value.
     */
    fun searchBySogou(imageUrl: String) {
        openInNewWindow("https://pic.sogou.com/ris?query=" + URLEncoder.encode(imageUrl, "UTF-8"))
    }

    // 识别图中二维码：网址在当前窗口打开，其他文本显示扫描结果
    fun scanQRCode(imageUrl: String) {
        // Glide's submit().get() blocks, which is why this callable runs on the io scheduler and
        // only the result is handled on the main thread.
        Observable.fromCallable {
            val bitmap = Glide.with(context).asBitmap().load(imageUrl).submit().get()
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // The pixels are read as ARGB ints and binarized before decoding. If no QR code is
            // found, the decoder throws, and a failed image load also throws; both reach the error
            // callback, which shows the not-found toast.
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ text ->
            if (Patterns.WEB_URL.matcher(text).matches()) toUrl(text.autoAddScheme())
            else ScanResultDialog(context as Activity).show(text)
        }, { context.toast(R.string.qrCodeNotFound) })
    }

    /**
     * Destroys and detaches a tab, then keeps at least one tab present. The flags and position are
     * captured by the caller before removal, because the indices shift afterward.
     */
    private fun removeWeb(
        web: KingWeb,
        isRemoveChecked: Boolean,
        isLastOne: Boolean,
        removedPosition: Int
    ) {
        web.destroyView()
        findViewById<LinearLayout>(R.id.webBox).removeView(web)
        // Removing the final tab clears mCurrentWeb first. This way addNewWeb does not change the
        // state of the destroyed view, and a fresh blank tab replaces it.
        if (findViewById<LinearLayout>(R.id.webBox).childCount == 0) {
            mCurrentWeb = null
            addNewWeb(null)
            mHomePageView.resetPosition()
        } else if (isRemoveChecked) {
            // When the removed tab was current, the next tab slides into its index, so that index
            // is selected. If the removed tab was the last one, the new last tab is selected
            // instead. With 4 tabs, removing index 1 selects the former index 2, and removing
            // index 3 selects index 2.
            mCurrentWeb =
                findViewById<LinearLayout>(R.id.webBox).getChildAt(
                    if (isLastOne) findViewById<LinearLayout>(R.id.webBox)
                        .childCount - 1 else removedPosition
                ) as? KingWeb?
            mCurrentWeb?.checkSelf()
            mCurrentWeb?.setState(KingWeb.STATE_VIEW,true)
        }
        mBrowserController?.onWebCountChanged(findViewById<LinearLayout>(R.id.webBox).childCount)
        saveFingerData()
    }

    /**
     * The last tab is removed at once. Any other tab first shrinks its width to 0 through animator
     * updates, and removeWeb runs on the frame where the value reaches 0.
     */
    private fun removeWebWithAnim(kingWeb: KingWeb) {
        val removedPosition = findViewById<LinearLayout>(R.id.webBox).indexOfChild(kingWeb)
        val isRemoveChecked = kingWeb == currentWeb()
        val isLastOne = removedPosition == findViewById<LinearLayout>(R.id.webBox).childCount - 1
        if (isLastOne) {
            removeWeb(kingWeb, isRemoveChecked, isLastOne, removedPosition)
        } else {
            kingWeb.hideViewByChangeWidth { animation ->
                val animatedValue = animation.animatedValue as Float
                val layoutParams = kingWeb.layoutParams
                layoutParams.width = animatedValue.toInt()
                kingWeb.layoutParams = layoutParams
                if (animatedValue == 0F) {
                    removeWeb(kingWeb, isRemoveChecked, isLastOne, removedPosition)
                }
            }
        }
        // In the animated case this save runs before the tab is gone, so the tab is still in the
        // saved list. removeWeb saves again once the tab has been detached.
        saveFingerData()
    }

    /**
     * Every tab zooms from 1 to 0 with a delay that grows by 20 ms per index. Five tabs take 300,
     * 320, 340, 360 and 380 ms, so the highest index finishes last. Its end callback clears webBox
     * and opens one blank tab. Children are not removed before then, so childCount stays fixed
     * while the animations run.
     */
    fun clearAllWeb() {
        for (index in 0 until findViewById<LinearLayout>(R.id.webBox).childCount) {
            val web = findViewById<LinearLayout>(R.id.webBox).getChildAt(index) as KingWeb
            web.zoomViewWithAnim(
                1.0f,
                0f,
                (300 + index * 20).toLong(),
                object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        mHomePageView.resetPosition()
                        web.visibility = GONE
                        web.destroyView()
                        if (index == findViewById<LinearLayout>(R.id.webBox).childCount - 1) {
                            findViewById<LinearLayout>(R.id.webBox).removeAllViews()
                            mCurrentWeb = null
                            addNewWeb(null)
                            mHomePageView.resetPosition()
                        }
                        saveFingerData()
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
        }
    }

    fun toHome() {
        currentWeb()?.gotoUrl("file:///android_asset/fingertip.html")
    }

    /**
     * Loading any address other than the home asset pauses video playing on the home page.
     */
    fun toUrl(url: String) {
        currentWeb()?.gotoUrl(url)
        if (url != "file:///android_asset/fingertip.html") {
            pauseTabVideo()
        }
    }


    /**
     * Outside full-screen mode, that is in window mode or during an animation, back returns the
     * current tab to full screen and consumes the press. Otherwise the press goes to the tab's own
     * history.
     */
    fun goBack(): Boolean {
        if (mCurrentWebState != STATE_FULL) {
            // 处于窗口模式
            setCurrentWeb(mCurrentWeb, false)
            return true
        }
        if (currentWeb() != null) {
            return currentWeb()!!.goBack()
        }
        return false
    }

    /**
     * These calls require at least one tab to exist; the !! throws if currentWeb() is null.
     */
    fun goForward() {
        currentWeb()!!.goForward()
    }

    fun pause() {
        currentWeb()!!.pause()
    }

    fun resume() {
        currentWeb()!!.resume()
    }

    fun refresh() {
        currentWeb()?.browserWeb()!!.reload()
    }

    fun pauseTabVideo() {
        mHomePageView.doWindowPause()
    }

    fun stopRefresh() {
        mHomePageView.stopRefresh()
    }

    fun setWeather(weatherData: WeatherData) {
        mHomePageView.setWeather(weatherData)
    }

    fun setSectionData(dataList: List<SectionBean>) {
        mHomePageView.setSectionData(dataList)
    }

    fun setHotWordData(dataList: List<HotWordBean>) {
        mHomePageView.setHotWordData(dataList)
    }

    fun setRecommendWebsite(dataList: List<WebsiteBean>) {
        mHomePageView.setRecommendWebsite(dataList)
    }

    fun setWebsite(data: WebsiteData) {
        mHomePageView.setWebsite(data)
    }

    fun setNewsCategory(newsCategoryBean: NewsCategoryBean) {
        val categoryList = newsCategoryBean.categoryList
        mHomePageView.setNewsCategory(categoryList)
    }

    /**
     * Applies the image-blocking setting to every open tab, not only the current one.
     */
    fun setImageBlock(block: Boolean) {
        val webs = (0 until findViewById<LinearLayout>(R.id.webBox).childCount)
            .map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }
        webs.forEach { web -> web.blockImage(block) }
    }

    /**
     * Writes the data of every tab in webBox order, which is the order restoreBrowserData
     * rebuilds.
     */
    fun saveFingerData() {
        val webs = (0 until findViewById<LinearLayout>(R.id.webBox).childCount)
            .map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }
        val list = webs.map { it.getKingWebData() }
        AppSettings.setFingerBrowserData(list)
    }

    /**
     * Selects a tab, scrolls to its left edge and, 300 ms later, requests full-screen mode. The
     * delay gives a smooth scroll time to settle before the zoom starts. A null tab is ignored.
     * With no arguments, the current tab is re-selected, which goBack uses to leave window mode.
     */
    fun setCurrentWeb(mWeb: KingWeb? = mCurrentWeb, immediately: Boolean = false) {
        if (mWeb != null) {
            if (mCurrentWeb != mWeb) {
                // The outgoing tab refreshes its screenshot before it loses selection.
                mCurrentWeb?.refreshScreenShot()
            }
            mCurrentWeb = mWeb
            if (immediately) {
                (findViewById<View>(R.id.scrollView) as ScrollableHorizontalScrollView).scrollTo(
                    mWeb.left,
                    0
                )
            } else {
                (findViewById<View>(R.id.scrollView) as ScrollableHorizontalScrollView).smoothScrollTo(
                    mWeb.left,
                    0
                )
            }
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    stateChange(STATE_FULL)
                }
            }, 300)
        }
    }

    /**
     * The home page is stopped and re-captured on every call, even when the requested state is
     * already active. Only STATE_WINDOW and STATE_FULL trigger a transition; any other value does
     * nothing further.
     */
    fun stateChange(state: Int) {
        mHomePageView.stopRefresh()
        mHomePageView.refreshScreenShot()
        if (mCurrentWebState == state) {
            return
        }
        if (state == STATE_WINDOW) {
            // Entering window mode pauses the current tab. Every tab then gets a 20 dp right
            // margin, which separates the cards in the overview.
            pause()
            val webs = (0 until findViewById<LinearLayout>(R.id.webBox).childCount)
                .map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }
            webs.forEach { web ->
                web.setState(KingWeb.STATE_BROWSERTOVIEW, web == mCurrentWeb)
                val webLp = web.layoutParams as LinearLayout.LayoutParams
                webLp.rightMargin = context.dp2px(20f)
                web.layoutParams = webLp
            }
            (findViewById<View>(R.id.scrollView) as ScrollableHorizontalScrollView).post {
                if (mCurrentWeb != null) {
                    (findViewById<View>(R.id.scrollView) as ScrollableHorizontalScrollView).scrollTo(
                        mCurrentWeb!!.left,
                        0
                    )
                }
            }
            // The scroller shrinks from scale 1.0 to 0.7 over 200 ms. Horizontal scrolling is
            // enabled when the animation starts, so the user can swipe between cards in window
            // mode.
            findViewById<View>(R.id.scrollView).zoomViewWithAnim(
                1.0f,
                0.7f,
                200,
                object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                        mCurrentWebState = STATE_ANIMING
                        (findViewById<View>(R.id.scrollView) as ScrollableHorizontalScrollView).setEnableScrolling(
                            true
                        )
                        mBrowserController?.onToWindowMode()
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        // Tabs switch to view state only after the zoom ends, animated just for
                        // the current tab.
                        mCurrentWebState = STATE_WINDOW
                        val webs = (0 until findViewById<LinearLayout>(R.id.webBox).childCount)
                            .map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }
                        webs.forEach { web ->
                            web.setState(
                                KingWeb.STATE_VIEW,
                                web == mCurrentWeb
                            )
                        }
                    }

                    override fun onAnimationCancel(animator: Animator) {}
                    override fun onAnimationRepeat(animator: Animator) {}
                })
        } else if (state == STATE_FULL) {
            // Returning to full screen resumes the current tab, zooms back from 0.7 to 1.0 and
            // disables scrolling, so the screen stays locked on one tab.
            resume()
            val webs = (0 until findViewById<LinearLayout>(R.id.webBox).childCount)
                .map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }
            webs.forEach { web -> web.setState(KingWeb.STATE_VIEWTOBROWSE, web == mCurrentWeb) }
            findViewById<View>(R.id.scrollView).zoomViewWithAnim(
                0.7f,
                1.0f,
                200,
                object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                        mCurrentWebState = STATE_ANIMING
                        (findViewById<View>(R.id.scrollView) as ScrollableHorizontalScrollView).setEnableScrolling(
                            false
                        )
                        mBrowserController?.onToFullScreenMode()
                    }
                    override fun onAnimationEnd(animator: Animator) {
                        // The margins are removed only after the zoom ends. Widths then line up
                        // with screen width again, and left edges fall back on whole screens.
                        mCurrentWebState = STATE_FULL
                        val webs = (0 until findViewById<LinearLayout>(R.id.webBox).childCount)
                            .map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }
                        webs.forEach { web ->
                            val webLp = web.layoutParams as LinearLayout.LayoutParams
                            webLp.rightMargin = context.dp2px(0f)
                            web.layoutParams = webLp
                            web.setState(KingWeb.STATE_BROWSE, web == mCurrentWeb)
                        }
                    }

                    override fun onAnimationCancel(animator: Animator) {}
                    override fun onAnimationRepeat(animator: Animator) {}
                })
        }
    }

    /**
     * Called when a tab is picked in the overview. The controller then receives that tab's URL,
     * back and forward availability, and title. The !! calls require the tab to already have both
     * a URL and a title.
     */
    override fun onWebChecked(web: KingWeb) {
        setCurrentWeb(web)
        mBrowserController?.onUrlChanged(
            currentWeb()!!.mCurrentUrl!!, currentWeb()!!.browserWeb().canGoBack(),
            currentWeb()!!.browserWeb().canGoForward()
        )
        mBrowserController?.onTitleChanged(currentWeb()!!.mCurrentTitle!!)
    }

    /**
     * Horizontal scrolling is disabled while a tab reports that it is being operated, and enabled
     * again when it stops.
     */
    override fun onWebOperate(operating: Boolean) {
        (findViewById<View>(R.id.scrollView) as ScrollableHorizontalScrollView).setEnableScrolling(
            !operating
        )
    }

    override fun onWebRemoved(kingWeb: KingWeb) {
        removeWebWithAnim(kingWeb)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Possible values of mCurrentWebState. STATE_ANIMING is never requested through stateChange;
     * it is set only by the animation listeners.
     */
    companion object {
        val STATE_WINDOW = 1001
        val STATE_FULL = 1002
        val STATE_ANIMING = 1003
    }

    /**
     * Initializers and init blocks run in declaration order. Placing this last ensures
     * mHomePageView and mMaxTabNum are set before initView creates any tabs.
     */
    init {
        initView(context)
    }
}
