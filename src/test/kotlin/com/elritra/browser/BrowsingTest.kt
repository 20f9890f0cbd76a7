/*
 * Runs BrowserActivity under Robolectric with PageWebView installed as the WebView shadow. The
 * tests then play the callbacks a WebView would send, such as page start, title, progress, finish,
 * hit tests and script calls, and check tabs, history, menus, ad blocking, saved form accounts and
 * home bookmarks. launch and close manage the one controller kept in ctl. tearDown closes it after
 * every test, and browseInTabs also closes it before relaunching to check the saved tabs. The tabs
 * are read from webBox on every call, with w giving a tab's WebView and web its shadow, so helpers
 * always see the current set of tabs.
 */
package com.elritra.browser

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elritra.browser.TestSupport.idle
import com.elritra.browser.TestSupport.waitUntil
import com.elritra.browser.activity.BookmarkAndWebHistoryActivity
import com.elritra.browser.activity.BrowserActivity
import com.elritra.browser.activity.base.BaseActivity
import com.elritra.browser.adapter.HomeBookmarkAdapter
import com.elritra.browser.app.FingerApp
import com.elritra.browser.data.UserData
import com.elritra.browser.db.DBManager
import com.elritra.browser.db.bean.HomeBookmarkBean
import com.elritra.browser.manager.AdBlockManager
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.manager.JsManager
import com.elritra.browser.presenter.ConfigPresenter
import com.elritra.browser.rx.RxBus
import com.elritra.browser.rx.event.OpenInBackgroundEvent
import com.elritra.browser.widget.ShareDialog
import com.elritra.browser.widget.WebAccountDialog
import com.elritra.browser.widget.browser.KingWeb
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import stubserver.StubServer
import kotlin.concurrent.thread

/** Jobs 4, 5, 6, 7, 17 and 21: the browser's tabs, pages and menus, with the page events a WebView sends. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BrowsingTest.PageWebView::class])
class BrowsingTest {
    /** Robolectric's WebView, keeping every script it is asked to run; a long press reports [link] as WebView does. */
    @Implements(WebView::class)
    class PageWebView : ShadowWebView() {
        /**
         * Every script passed to evaluateJavascript, in order. lastEvaluatedJavascript keeps only
         * the last one, which is not enough when the ad script is followed by others.
         */
        val scripts = mutableListOf<String>()
        /**
         * Set by longPress before the touch. It stays null when the hit is not a link.
         */
        var link: String? = null

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            // The script is passed on to Robolectric's own handling, so lastEvaluatedJavascript
            // and the callback behave as they would without this override.
            super.evaluateJavascript(script, callback)
        }

        @Implementation
        fun requestFocusNodeHref(msg: Message?) {
            // Puts link under url in the Message's data and sends the message to its target, the
            // way WebView answers. A null message is ignored.
            msg?.data?.putString("url", link)
            msg?.sendToTarget()
        }
    }

    /**
     * The page the browser loads in a new tab and after close-all.
     */
    private val home = "file:///android_asset/fingertip.html"
    /**
     * Shadow of the application, used to grant permissions and to read the services that were
     * started.
     */
    private val app = shadowOf(FingerApp.instance)
    private var ctl: ActivityController<BrowserActivity>? = null
    private lateinit var a: BrowserActivity

    @Before
    fun setUp() {
        // Server, database and AdBlockManager's lists are reset before every test.
        TestSupport.serve()
        TestSupport.clearDb()
        AdBlockManager.mWebAdBlackList = null; AdBlockManager.mWebAdWhiteList = null
        AdBlockManager.mWebAdJsString = null; AdBlockManager.mWebForbiddenList = null
    }

    @After
    fun tearDown() = close()

    /**
     * launchBrowser returns the controller, and a is the activity it holds at launch.
     */
    private fun launch() { ctl = TestSupport.launchBrowser(); a = ctl!!.get() }
    /**
     * When nothing is open, only idle runs, so tearDown also works after a test has already closed
     * the browser.
     */
    private fun close() { ctl?.pause()?.stop()?.destroy(); ctl = null; idle() }
    /**
     * Reads the tabs again on every call, in layout order, so indices follow tabs that were added
     * or closed.
     */
    private fun tabs() = a.findViewById<LinearLayout>(R.id.webBox).let { b -> (0 until b.childCount).map { b.getChildAt(it) as KingWeb } }
    private fun w(i: Int) = tabs()[i].browserWeb()
    /**
     * Shadow.extract returns the PageWebView behind the WebView, with scripts and link as well as
     * ShadowWebView's records.
     */
    private fun web(i: Int) = Shadow.extract<PageWebView>(w(i))
    /**
     * Each click is followed by 600 ms of looper time so that posted work has run.
     */
    private fun click(id: Int) { a.findViewById<View>(id).performClick(); idle(600) }
    private fun shown(i: Int) = tabs()[i].visibility == View.VISIBLE
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * The text of the first item of the primary clip. The !! fails the test when nothing was
     * copied.
     */
    private fun clip() = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
    /** A page script calling the object the tab gave it under [name]. */
    private fun jsObject(name: String, method: String, vararg args: String) {
        // Looks up the object the tab registered under name, finds its declared method taking one
        // String per argument, opens access to it and calls it the way page script would.
        val o = web(0).getJavascriptInterface(name)
        o.javaClass.getDeclaredMethod(method, *Array(args.size) { String::class.java }).apply { isAccessible = true }.invoke(o, *args)
    }

    /** What the WebView reports while it loads the page last asked of tab i. */
    private fun pageLoads(i: Int, title: String) {
        // The page reported is whatever the tab last loaded, so onToUrl or a click must come
        // first.
        val url = web(i).lastLoadedUrl
        // Start, title, full progress and finish, in the order a load produces them. The title bar
        // and the history row are expected to update from these events.
        web(i).webViewClient.onPageStarted(w(i), url, null)
        web(i).webChromeClient.onReceivedTitle(w(i), title)
        web(i).webChromeClient.onProgressChanged(w(i), 100)
        web(i).webViewClient.onPageFinished(w(i), url)
    }

    @Test
    fun browseInTabs() {
        launch()
        assertEquals(1, tabs().size)
        assertEquals(home, web(0).lastLoadedUrl)
        // a page: its title in the tab's bar, a history row
        a.onToUrl("http://www.example.com/one")
        assertEquals("http://www.example.com/one", web(0).lastLoadedUrl)
        pageLoads(0, "第一页")
        assertEquals("第一页", text(tabs()[0], R.id.webTitle))
        val history = DBManager.getDaoSession()!!.webHistoryBeanDao.loadAll().single()
        assertEquals("http://www.example.com/one", history.url)
        // The title is stored percent-encoded, not as the tab bar shows it.
        assertEquals("%E7%AC%AC%E4%B8%80%E9%A1%B5", history.title)
        // The favicon URL is built from the page's host.
        assertEquals("http://www.example.com/favicon.ico", history.faviconUrl)
        // back and forward
        a.onToUrl("http://www.example.com/two")
        // ShadowWebView only knows the back and forward entries pushed by hand. Both pages are
        // pushed so that going back becomes possible.
        web(0).pushEntryToHistory("http://www.example.com/one"); web(0).pushEntryToHistory("http://www.example.com/two")
        pageLoads(0, "第二页")
        assertTrue(a.findViewById<View>(R.id.previous).isEnabled)
        assertFalse(a.findViewById<View>(R.id.next).isEnabled)
        // On the shadow, goBack is only counted. The page start that would follow is sent by hand
        // so that the forward button turns on.
        click(R.id.previousBox)
        assertEquals(1, web(0).goBackInvocations)
        web(0).webViewClient.onPageStarted(w(0), "http://www.example.com/one", null)
        assertTrue(a.findViewById<View>(R.id.next).isEnabled)
        click(R.id.nextBox)
        assertEquals(1, web(0).goForwardInvocations)

        // window mode: add a tab, switch back to the first, leave to the current one
        click(R.id.webCountBox)
        // The tab-count button switches to window mode and shows the window tool box.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.browserWebToolBox).visibility)
        // addNewWeb adds a tab on the home page and shows it in place of the first.
        click(R.id.addNewWeb); idle(1000)
        assertEquals(2, tabs().size)
        assertEquals("2", text(a.window.decorView, R.id.webCount))
        assertEquals(home, web(1).lastLoadedUrl)
        assertTrue(shown(1)); assertFalse(shown(0))
        click(R.id.webCountBox)
        // Clicking a tab's cover in window mode makes that tab current and brings the browser
        // toolbar back.
        tabs()[0].findViewById<View>(R.id.cover).performClick(); idle(1000)
        assertTrue(shown(0)); assertFalse(shown(1))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.browserToolBox).visibility)
        click(R.id.webCountBox)
        // finish leaves window mode on the tab that was already current.
        click(R.id.finish); idle(1000)
        assertTrue(shown(0)); assertFalse(shown(1))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.browserToolBox).visibility)

        // a link opened in the background (as the bookmark list asks) loads there; the current tab stays
        RxBus.postEvent(OpenInBackgroundEvent("http://www.example.com/three"))
        // The background tab appears only after posted work has run, hence the three seconds.
        idle(3000)
        assertEquals(3, tabs().size)
        assertEquals("http://www.example.com/three", web(2).lastLoadedUrl)
        // mCurrentUrl still names the first tab's page.
        assertEquals("http://www.example.com/one", a.mCurrentUrl)
        pageLoads(2, "第三页")
        tabs()[0].findViewById<View>(R.id.webTitle).performClick()   // the address, to edit in the search screen
        assertEquals("http://www.example.com/one", shadowOf(a).nextStartedActivityForResult.intent.getStringExtra("text"))

        // tabs saved and restored
        close(); launch(); idle(3000)
        // After the relaunch, the three tabs, their URLs, the first tab's title and the shown tab
        // all come back. The first tab's URL is the last one it loaded, because the goBack above
        // was only counted.
        assertEquals(3, tabs().size)
        assertEquals("3", text(a.window.decorView, R.id.webCount))
        assertEquals("http://www.example.com/two", web(0).lastLoadedUrl)
        assertEquals("第二页", text(tabs()[0], R.id.webTitle))
        assertEquals("http://www.example.com/three", web(2).lastLoadedUrl)
        assertTrue(shown(0)); assertFalse(shown(2))

        // home, then close all
        click(R.id.toHomeBox)
        // toHomeBox loads the home page in the current tab.
        assertEquals(home, web(0).lastLoadedUrl)
        click(R.id.webCountBox)
        // closeAll leaves a single tab on the home page and sets the count back to 1.
        click(R.id.closeAll); idle(1000)
        assertEquals(1, tabs().size)
        assertEquals("1", text(a.window.decorView, R.id.webCount))
        assertEquals(home, web(0).lastLoadedUrl)
    }

    @Test
    fun adBlockingAndForbiddenSites() {
        // Fetches the ad-block lists and waits until AppSettings holds them, so the browser starts
        // with the lists in place.
        ConfigPresenter().getWebAdBlocker()   // the lists, as the splash fetches them
        waitUntil("the ad-block lists") { AppSettings.getWebAdBlackList() != null }
        launch()
        a.onToUrl("http://blog.example.org/post")
        pageLoads(0, "博客")
        // the server's ad JS runs on the page; a black-listed host gets an empty answer and is counted
        assertTrue(web(0).scripts.contains(AppSettings.getWebAdJsString()))
        // A host that is not on the black list gets null, so the WebView loads it.
        assertNull(web(0).webViewClient.shouldInterceptRequest(w(0), "http://cdn.example.org/app.js"))
        // A black-listed host gets a response with no data instead of the file, and the tab counts
        // it.
        assertNull(web(0).webViewClient.shouldInterceptRequest(w(0), "http://ads.example.com/banner.js")!!.data)
        // The looper runs before the count badge is read.
        idle()
        assertEquals(View.VISIBLE, tabs()[0].findViewById<View>(R.id.adBlockNumView).visibility)
        assertEquals("已拦截1个广告", text(tabs()[0], R.id.adBlockNumView))
        // an ad the page's script hides is stored, and hidden again on the next visit
        jsObject("adBlocker", "blockAd", """{"domain":"blog.example.org","tid":"","tn":"img","src":"http://x.example/ad.png","href":"","cotent":""}""")
        // blockAd stores the element it is given, including its src.
        assertEquals("http://x.example/ad.png", DBManager.getDaoSession()!!.webAdBeanDao.loadAll().single().src)
        a.onToUrl("http://blog.example.org/other")
        pageLoads(0, "博客")
        // On the next visit to the same domain, autoBlockUserAd gets the stored tid, tn, src, href
        // and cotent, in that order.
        assertEquals("autoBlockUserAd('','img','http://x.example/ad.png','','')", web(0).lastEvaluatedJavascript)
        // a forbidden site, asked for or linked, shows the forbidden page
        a.onToUrl("http://forbidden.example")
        // Asking for a forbidden URL loads the forbidden page from the app's assets instead.
        assertEquals("file:///android_asset/forbiddenpage.html", web(0).lastLoadedUrl)
        a.onToUrl("http://blog.example.org/post")
        // A link to a forbidden site is overridden, returning true, and the forbidden page is
        // loaded in its place.
        assertTrue(web(0).webViewClient.shouldOverrideUrlLoading(w(0), "http://malware.test"))
        assertEquals("file:///android_asset/forbiddenpage.html", web(0).lastLoadedUrl)
    }

    @Test
    fun savedWebAccounts() {
        launch()
        a.onToUrl("http://www.example.com/login")
        pageLoads(0, "登录")
        // the form is sent: leaving the page runs the form finder, which reports the filled form
        assertFalse(web(0).webViewClient.shouldOverrideUrlLoading(w(0), "http://www.example.com/welcome"))
        // Leaving the page through a link is not overridden, but it does run
        // JsManager.mFormFinderJs to read any filled form.
        assertEquals(JsManager.mFormFinderJs, web(0).lastEvaluatedJavascript)
        // on the WebView's own thread, as a page calls it
        thread { jsObject("formFinder", "onFind", "sid=1", """{"host":"www.example.com","account":"bob","pwd":"it's"}""") }.join()
        // Methods exposed to page script are called on a WebView thread rather than the main one.
        // The call is therefore made from another thread and joined, and idle then runs whatever
        // it posted to the main looper.
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is WebAccountDialog && dialog.isShowing)
        // Confirming saves the account under the form's host.
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("bob", AppSettings.getWebAccountData("www.example.com").single().account)
        // a later visit fills the form
        a.onToUrl("http://www.example.com/login")
        pageLoads(0, "登录")
        // The password goes into a quoted script string, so its apostrophe is escaped with a
        // backslash.
        assertEquals("javascript:formFind('bob','it\\'s')", web(0).lastEvaluatedJavascript)
    }

    @Test
    fun homeBookmarkFromPage() {
        // The user is stored and the account created so that the syncs at the end can reach the
        // server.
        AppSettings.setUserData(UserData("t2home", "", "小王", "QQ"))
        StubServer.accounts["QQ:t2home"] = JsonObject()
        launch()
        pageLoads(0, "主页")
        // fingertip.html hands the site to messageHandlers, on the WebView's own thread
        thread { jsObject("messageHandlers", "AddSiteMessageHandler",
                """{"id":"42","sl":"https://site.example/","sn":"站点","ln":"https://site.example/favicon.ico"}""") }.join()
        // In the JSON, sl becomes serverUrl, sn becomes serverName and id becomes serverId, as the
        // checks below show.
        idle()
        val dao = DBManager.getDaoSession()!!.homeBookmarkBeanDao
        val bean = dao.loadAll().single()
        assertEquals("https://site.example/", bean.serverUrl); assertEquals("站点", bean.serverName)
        // Bookmarks added from the page get from 2, unlike the 0 and 1 used in the merge test.
        assertEquals("42", bean.serverId); assertEquals(2, bean.from)
        // The page is told of the add by addCallback with the site's id.
        assertEquals("addCallback('42')", web(0).lastEvaluatedJavascript)
        // the home grid: the plus tile that gets the holder of a bookmark in edit mode shows no delete button
        val grid = HomeBookmarkAdapter(a, mutableListOf(HomeBookmarkBean().apply { serverName = "站点"; editState = 1 }))
        // One holder is bound twice. A delete button left visible from position 0 would otherwise
        // show on the plus tile at position 1 when it is bound there outside edit mode.
        val holder = grid.onCreateViewHolder(FrameLayout(a), 1)
        grid.setEditMode(true); grid.bindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.delete).visibility)
        grid.setEditMode(false); grid.bindViewHolder(holder, 1)
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.delete).visibility)
        // synced from the bookmark screen: a fresh install gets it back from the server
        fun sync() {
            // Toasts are reset so that the wait sees only this sync's toast.
            ShadowToast.reset()
            val c = Robolectric.buildActivity(BookmarkAndWebHistoryActivity::class.java).setup()
            c.get().findViewById<View>(R.id.syncImage).performClick()
            waitUntil("the sync") { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("同步成功", ShadowToast.getTextOfLatestToast())
            c.pause().stop().destroy()
        }
        // The first sync uploads the home bookmark. After the table is emptied, the second sync
        // brings it back from the server.
        sync()
        dao.deleteAll()
        sync()
        assertEquals("https://site.example/", dao.loadAll().single().serverUrl)
    }

    private fun menu(label: Int) {
        // Opens the page menu, clicks the row whose label equals the string resource label, and
        // then runs the looper.
        a.findViewById<View>(R.id.menuBox).performClick(); idle()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.menuList)
        TestSupport.rows(list).first { text(it, R.id.menuText) == a.getString(label) }.performClick()
        idle()
    }

    @Test
    fun pageMenuOnAPage() {
        launch()
        a.onToUrl("http://www.example.com/page")
        pageLoads(0, "示例")
        menu(R.string.menuAddBookmark)
        val bookmark = DBManager.getDaoSession()!!.bookmarkBeanDao.loadAll().single()
        assertEquals("示例", bookmark.title); assertEquals("http://www.example.com/page", bookmark.url)
        // The bookmark added by the first tap is removed by the second.
        menu(R.string.menuAddBookmark)   // a second tap takes it out again
        assertEquals(0, DBManager.getDaoSession()!!.bookmarkBeanDao.loadAll().size)
        menu(R.string.copyLink)
        assertEquals("http://www.example.com/page", clip())
        menu(R.string.menuShare)
        assertEquals("示例", (ShadowDialog.getLatestDialog() as ShareDialog).shareBean.title)
        // shared returns the URL the share dialog carries and dismisses the dialog.
        assertEquals("http://www.example.com/page", shared())
        // Storage permissions are granted first. The download then starts a service with the page
        // URL.
        app.grantPermissions(*BaseActivity.getStoragePermissions())
        menu(R.string.menuDownload)
        assertEquals("http://www.example.com/page", app.nextStartedService.getStringExtra("url"))
        // The page opens in a second tab.
        menu(R.string.openInBackground); idle(3000)
        assertEquals("http://www.example.com/page", web(1).lastLoadedUrl)
        menu(R.string.menuOpenInExternal)
        val external = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action); assertEquals("http://www.example.com/page", external.dataString)
    }

    @Test
    fun pageMenuScreensAndModes() {
        // the home's data fails at launch (server unreachable); the menu's refresh asks again
        val closed = java.net.ServerSocket(0).use { it.localPort }
        // The port was taken and released at once, so nothing listens on it and the requests made
        // at launch fail to connect.
        FingerApp.instance.getSharedPreferences("fingerBrowser", 0).edit().putString("api_server", "http://127.0.0.1:$closed").commit()
        launch()
        // The private isSectionRequesting field, read by reflection, tells when the failed home
        // request is over.
        val requesting = BrowserActivity::class.java.getDeclaredField("isSectionRequesting").apply { isAccessible = true }
        waitUntil("the failed request") { !requesting.getBoolean(a) }
        pageLoads(0, "主页")
        // The server is served again so that the refresh can succeed.
        TestSupport.serve()
        val sections = a.findViewById<RecyclerView>(R.id.sectionList)
        // No sections after the failed request.
        assertEquals(0, sections.adapter!!.itemCount)
        menu(R.string.menuRefresh)
        waitUntil("the sections") { sections.adapter!!.itemCount > 0 }
        // page items do nothing on the home page
        menu(R.string.menuAddBookmark)
        // On the home page, the add-bookmark item adds nothing.
        assertEquals(0, DBManager.getDaoSession()!!.bookmarkBeanDao.loadAll().size)
        // bookmarks/history: the URL it answers loads
        menu(R.string.menuBookmarkHistory)
        val history = shadowOf(a).nextStartedActivityForResult
        assertEquals(BookmarkAndWebHistoryActivity::class.java.name, history.intent.component!!.className)
        // The result the bookmark screen would return is fed in, and the current tab loads its url
        // extra.
        shadowOf(a).receiveResult(history.intent, android.app.Activity.RESULT_OK, Intent().putExtra("url", "http://www.example.com/saved"))
        assertEquals("http://www.example.com/saved", web(0).lastLoadedUrl)
        menu(R.string.menuSetting)
        assertEquals("com.elritra.browser.activity.SettingActivity", shadowOf(a).nextStartedActivity.component!!.className)
        menu(R.string.menuFullScreen)
        assertTrue(AppSettings.isFullScreenModeOn)
        assertEquals("全屏", ShadowToast.getTextOfLatestToast())
        menu(R.string.menuDarkMode)
        assertTrue(AppSettings.isNightModeOn())
        // Dark mode makes the screen again: the old activity is destroyed and the controller now
        // holds a new instance.
        assertTrue(a.isDestroyed && ctl!!.get() !== a)   // the screen is made again
    }

    /** A finger held on the page over what the hit test finds; then the menu item, if any, is tapped. */
    private fun longPress(type: Int, image: String?, link: String?, item: Int? = null) {
        // The hit test carries the image URL if one is given, otherwise the link. link also
        // answers requestFocusNodeHref.
        web(0).setHitTestResult(ShadowWebView.createHitTestResult(type, image ?: link))
        web(0).link = link
        // A down event held for a second of looper time and then released makes a long press,
        // which opens the dialog. item, if given, is clicked there, and three seconds run for any
        // new tab.
        w(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        idle(1000)
        w(0).dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 50f, 50f, 0))
        idle()
        item?.let { ShadowDialog.getLatestDialog().findViewById<View>(it).performClick(); idle(3000) }
    }

    /**
     * The dialog is dismissed before its share URL is returned, so the next dialog becomes the
     * latest one.
     */
    private fun shared() = (ShadowDialog.getLatestDialog() as ShareDialog).apply { dismiss() }.shareBean.shareUrl

    @Test
    fun longPressOnALink() {
        launch()
        a.onToUrl("http://www.example.com/page")
        pageLoads(0, "示例")
        val link = "http://www.example.com/link"
        // SRC_ANCHOR_TYPE with no image reports a plain link.
        fun onLink(item: Int? = null) = longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, null, link, item)
        onLink()
        val menu = ShadowDialog.getLatestDialog()
        // A link shows the link box and hides the picture box.
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.linkBox).visibility)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.picBox).visibility)
        menu.findViewById<View>(R.id.copyLink).performClick()
        assertEquals(link, clip())
        onLink(R.id.shareLink)
        assertEquals(link, shared())
        app.grantPermissions(*BaseActivity.getStoragePermissions())
        onLink(R.id.downloadLink)
        assertEquals(link, app.nextStartedService.getStringExtra("url"))
        onLink(R.id.openInExternal)
        assertEquals(link, shadowOf(a).nextStartedActivity.dataString)
        onLink(R.id.openInBack)
        assertEquals(link, web(1).lastLoadedUrl)
        // The current tab stays on the page while the link opens in tab 1.
        assertEquals("http://www.example.com/page", a.mCurrentUrl)
        AppSettings.setUa("Mozilla/5.0 (iPhone)")
        // resume applies the stored user agent, so after openInMobile the tab's agent can be
        // compared with it.
        tabs()[0].resume()
        onLink(R.id.openInMobile)   // this once with the WebView's own user agent
        assertEquals(link, web(0).lastLoadedUrl)
        assertFalse(w(0).settings.userAgentString == AppSettings.ua)
        onLink(R.id.openInIncognito)
        assertTrue(AppSettings.isIncognitoModeOn())
        // Incognito opens the link in a third tab.
        assertEquals(link, web(2).lastLoadedUrl)
        pageLoads(2, "无痕")   // leaves no history
        // The only history row is the earlier page, because the incognito load adds none.
        assertEquals("http://www.example.com/page", DBManager.getDaoSession()!!.webHistoryBeanDao.loadAll().single().url)
    }

    @Test
    fun longPressOnAnImage() {
        launch()
        a.onToUrl("http://www.example.com/page")
        pageLoads(0, "示例")
        val image = "http://www.example.com/a.png"
        fun onImage(item: Int? = null) = longPress(WebView.HitTestResult.IMAGE_TYPE, image, null, item)
        onImage()
        val menu = ShadowDialog.getLatestDialog()
        // An image shows only the picture box.
        assertEquals(View.GONE, menu.findViewById<View>(R.id.linkBox).visibility)
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.picBox).visibility)
        menu.findViewById<View>(R.id.copyPic).performClick()
        assertEquals(image, clip())
        onImage(R.id.sharePic)
        assertEquals(image, shared())
        app.grantPermissions(*BaseActivity.getStoragePermissions())
        onImage(R.id.saveImage)
        assertEquals(image, app.nextStartedService.getStringExtra("url"))
        // an image that is also a link: both menus
        longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image, "http://www.example.com/link")
        // An image that is also a link shows both boxes.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.linkBox).visibility)
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.picBox).visibility)
        // searchPic opens a new tab that searches by the image, with the image URL percent-encoded
        // as the query parameter.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.searchPic).performClick()
        idle(3000)
        assertEquals("https://pic.sogou.com/ris?query=http%3A%2F%2Fwww.example.com%2Fa.png", web(1).lastLoadedUrl)
        // an image without a QR code says so
        longPress(WebView.HitTestResult.IMAGE_TYPE, StubServer.baseUrl + "/files/none.png", null, R.id.scanQrCode)
        // An image from the StubServer's files with no code in it. The scan ends in the not-found
        // toast.
        waitUntil("the scan") { ShadowToast.getTextOfLatestToast() == a.getString(R.string.qrCodeNotFound) }
    }
}
