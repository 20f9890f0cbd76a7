/*
 * Covers the news screen, a video found on a page and played in the floating player, and the share
 * board. For the news, the served news file is rewritten between steps to exercise paging, a pull
 * refresh, a pull sent while the next page is pending, a tab whose answer comes after its view is
 * gone, and recreation. For the video, a JavaScript interface method is called by reflection as
 * the page script would, with ShadowMediaPlayer given media info so playback starts. Fullscreen,
 * share, download and a switch to mobile data are then driven through the player's buttons and a
 * connectivity broadcast. Every controller is kept for teardown, which also dismisses the shared
 * floating player.
 */
package com.elritra.browser

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.elritra.browser.TestSupport.idle
import com.elritra.browser.TestSupport.launchBrowser
import com.elritra.browser.TestSupport.rows
import com.elritra.browser.TestSupport.serve
import com.elritra.browser.TestSupport.waitUntil
import com.elritra.browser.activity.BrowserActivity
import com.elritra.browser.activity.NewsActivity
import com.elritra.browser.activity.NewsWebActivity
import com.elritra.browser.app.FingerApp
import com.elritra.browser.fragment.NewsFragment
import com.elritra.browser.widget.ShareDialog
import com.elritra.browser.widget.browser.KingWeb
import com.elritra.browser.widget.player.PlayerManager
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import net.telsario.videosdk.player.IjkPlayer
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import stubserver.StubServer
import tv.danmaku.ijk.media.player.IMediaPlayer
import java.io.File

/** Jobs 13 (news), 14 (page video in the floating player) and 15 (share board). */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    /**
     * The application instance, used for services, permissions and broadcasts.
     */
    private val app = FingerApp.instance
    private val opened = mutableListOf<ActivityController<*>>()

    /**
     * Records the controller for close() and returns it unchanged, so it can be chained after
     * setup().
     */
    private fun <T : ActivityController<*>> T.kept() = also { opened += it }

    @After
    fun close() {
        // Each kept controller is taken down to destroy.
        opened.forEach { it.pause().stop().destroy() }
        // The player is reached through PlayerManager itself rather than an activity, so it is
        // dismissed here as well.
        PlayerManager.dismiss()
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The first child of webBox, cast to KingWeb; the cast throws if something else sits there.
     */
    private fun currentWeb(a: BrowserActivity) =
        (a.findViewById<LinearLayout>(R.id.webBox).getChildAt(0) as KingWeb).browserWeb()

    @Test
    fun newsTabsPagesRefreshMoreAndArticle() {
        val data = serve()
        // the recommend channel holds 25 items, newest first: more than one page of 20
        val file = File(data, "news.json")
        val news = JsonParser().parse(file.readText()).asJsonObject
        fun item(t: String) = JsonObject().apply {
            addProperty("title", t); addProperty("source", "测试"); addProperty("originalUrl", "news.example.com/$t.html")
            add("imagesList", JsonArray())
        }
        // 25 items with "旧闻25" first; the first page shows 20.
        val items = JsonArray().apply { (25 downTo 1).forEach { add(item("旧闻$it")) } }
        news["items"].asJsonObject.add("recommend", items)
        file.writeText(news.toString())

        val ctl = Robolectric.buildActivity(NewsActivity::class.java, Intent(app, NewsActivity::class.java)).setup().kept()
        val a = ctl.get()
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        waitUntil("the categories") { (pager.adapter?.count ?: 0) > 0 }
        val tabs = a.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("推荐", "科技", "体育", "娱乐"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The first fragment is the recommend page, whose list gets the rewritten channel.
        val page = a.supportFragmentManager.fragments[0] as NewsFragment
        val list = page.requireView().findViewById<RecyclerView>(R.id.commonList)
        waitUntil("the first page") { list.adapter!!.itemCount == 20 }
        assertTrue(texts(rows(list)[0]).contains("旧闻25"))

        // two newer items come; a pull puts them on top
        val newer = JsonArray().apply { add(item("新闻27")); add(item("新闻26")); addAll(items) }
        news["items"].asJsonObject.add("recommend", newer)
        file.writeText(news.toString())
        page.onRefresh()
        // 22 = the 20 shown plus the 2 newer items.
        waitUntil("the refresh") { list.adapter!!.itemCount == 22 }
        assertTrue(texts(rows(list)[0]).contains("新闻27"))

        // scrolled to the end: the next page comes below
        rows(list)
        // Scrolling to the end asks for the next page; 27 = 22 plus the 5 old items still left.
        list.smoothScrollBy(0, 200)
        idle(1000)
        waitUntil("the next page") { list.adapter!!.itemCount == 27 }

        // The top row, "新闻27", opens NewsWebActivity; the activity is built by hand from the
        // recorded intent.
        rows(list)[0].performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(NewsWebActivity::class.java.name, open.component!!.className)
        val article = Robolectric.buildActivity(NewsWebActivity::class.java, open).setup().kept().get()
        assertEquals("http://news.example.com/新闻27.html", shadowOf(article.findViewById<WebView>(R.id.newsWeb)).lastLoadedUrl)

        // pulled while more is asked for (its answer already waits): the pull is sent after it, its rows on top
        news["items"].asJsonObject.add("recommend", JsonArray().apply { add(item("新闻29")); add(item("新闻28")); addAll(newer) })
        file.writeText(news.toString())
        val swipe = page.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        rows(list)
        // Starts the next-page request, then stops the scroll so no further load begins.
        list.smoothScrollBy(0, 200); list.stopScroll()
        // Each of 500 rounds sleeps 10 ms only while the main looper has nothing queued, so up to
        // 5 s pass for the more answer to arrive; once it is queued the rest of the rounds pass
        // without sleeping, and the answer is not run yet.
        repeat(500) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10) }
        page.onRefresh()
        // 29 rows once both answers are handled, and the refresh flag is off.
        waitUntil("the pull after more") { list.adapter!!.itemCount == 29 && !swipe.isRefreshing }
        assertTrue(texts(rows(list)[0]).contains("新闻29"))

        // to the last tab and straight back: its news comes when its view is gone, and this page's view,
        // made again, shows every row
        pager.setCurrentItem(3, false)
        // The fourth tab, found by its category "ent" rather than its position in the fragment
        // list.
        val last = a.supportFragmentManager.fragments.filterIsInstance<NewsFragment>().single { it.categoryName == "ent" }
        pager.setCurrentItem(0, false)
        // Reads the private field by reflection; it is set once that tab's answer has arrived.
        waitUntil("the last tab's news") { ReflectionHelpers.getField<Any?>(last, "mNewsRetBean") != null }
        waitUntil("the page again") { !swipe.isRefreshing }
        // The remade view of the first page still shows all 29 rows.
        assertEquals(29, list.adapter!!.itemCount)

        // turned: the screen is made again, its restored pages keep their category
        ctl.recreate()
        val restored = ctl.get().supportFragmentManager.fragments.filterIsInstance<NewsFragment>()
        // A FragmentPagerAdapter's tag ends in the page's position, so ":0" marks the restored
        // first page.
        assertEquals(page.categoryName, restored.single { it.tag!!.endsWith(":0") }.categoryName)
        waitUntil("the restored pages' news") { restored.all { it.requireView().findViewById<RecyclerView>(R.id.commonList).adapter!!.itemCount > 0 } }
    }

    @Test
    fun pageVideoFloatsGoesFullScreenSharesDownloadsAndPausesOnMobileData() {
        serve()
        // Makes the active network a connected one of the given type.
        fun network(c: Context, type: Int) = shadowOf(c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        // Storage permissions, needed for the download further down.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val a = launchBrowser().kept().get()
        network(a, ConnectivityManager.TYPE_WIFI)
        val video = StubServer.baseUrl + "/files/cat.mp4"
        // Registers media of 60 000 ms with a 100 ms preparation delay, plus a
        // video-rendering-start info 10 ms in.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), ShadowMediaPlayer.MediaInfo(60_000, 100).apply {
            scheduleInfoAtOffset(10, IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        })
        // the page's script hands over the video it found
        val finder = shadowOf(currentWeb(a)).getJavascriptInterface("kingWeb")
        // toPlay is looked up on the object registered as "kingWeb", made accessible and called
        // with the JSON a page script would send.
        finder.javaClass.getDeclaredMethod("toPlay", String::class.java).apply { isAccessible = true }
            .invoke(finder, """{"videoSrc":"$video","title":"小猫"}""")
        idle(500)
        assertTrue(PlayerManager.isShown())
        assertTrue(PlayerManager.isPlaying())
        // Two reflective hops: PlayerManager's mPlayer field, then that object's own mPlayer, the
        // IjkPlayer view.
        val player = ReflectionHelpers.getField<IjkPlayer>(ReflectionHelpers.getField(PlayerManager, "mPlayer"), "mPlayer")
        assertTrue(player.isAttachedToWindow)
        assertEquals("小猫", player.findViewById<TextView>(net.telsario.videosdk.R.id.video_title).text.toString())

        // full screen, and back to the floating window
        player.findViewById<View>(net.telsario.videosdk.R.id.video_fullscreen).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        assertEquals(IjkPlayer.WINDOW_FULLSCREEN, player.currentWindowState)
        player.findViewById<View>(net.telsario.videosdk.R.id.video_fullscreen).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        assertEquals(IjkPlayer.WINDOW_NORMAL, player.currentWindowState)

        // share: the board offers the video; WeChat gets it
        player.findViewById<View>(net.telsario.videosdk.R.id.video_share).performClick()
        idle()
        val board = ShadowDialog.getLatestDialog() as ShareDialog
        assertTrue(board.isShowing)
        // Picks the row whose texts include the label.
        rows(board.findViewById(R.id.shareList)).first { texts(it).contains("微信好友") }.performClick()
        // The title is built from fixed text and the video's title, the video URL fills two
        // fields, and the last field is false here but true in the share test below.
        assertEquals(ShareAction.Shared(SHARE_MEDIA.WEIXIN, "我正在看视频：小猫", video, video, false), ShareAction.shared.last())

        // download: the service is asked for the video, by its title
        player.findViewById<View>(net.telsario.videosdk.R.id.video_download).performClick()
        // The download is a service start carrying the URL and name as extras.
        val download = shadowOf(app).nextStartedService
        assertEquals(video, download.getStringExtra("url"))
        assertEquals("小猫", download.getStringExtra("name"))

        // the network turns to mobile data: the video pauses, with a word why
        network(a, ConnectivityManager.TYPE_MOBILE)
        // Changing the shadowed network sends nothing on its own; this broadcast is what receivers
        // get.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        assertFalse(PlayerManager.isPlaying())
        // Playback pauses, and the toast shows the prompt string.
        assertEquals(a.getString(R.string.wifiDisableVideoPlayPrompt), ShadowToast.getTextOfLatestToast())

        // back closes the player
        a.onBackPressed()
        idle()
        assertFalse(PlayerManager.isShown())
        assertFalse(player.isAttachedToWindow)
    }

    @Test
    fun shareBoardSendsToWeChatMomentsQqAndCopiesTheLink() {
        serve()
        val a = launchBrowser().kept().get()
        // An 8×8 thumbnail for the shares.
        val thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // Each call opens a new board through toShare and clicks the row with the label; each
        // choice must close the board.
        fun choose(label: String): ShareDialog {
            a.toShare("标题", "内容", "http://share.example/a", thumb)
            idle()
            val board = ShadowDialog.getLatestDialog() as ShareDialog
            rows(board.findViewById(R.id.shareList)).first { texts(it).contains(label) }.performClick()
            assertFalse(board.isShowing)
            return board
        }
        // Cleared first because the record of shares is kept across tests.
        ShareAction.shared.clear()
        choose("微信好友"); choose("朋友圈"); choose("QQ")
        // Three records in click order, each with the title, text and link given to toShare.
        assertEquals(listOf(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ).map {
            ShareAction.Shared(it, "标题", "内容", "http://share.example/a", true)
        }, ShareAction.shared)

        // Copying the link puts it on the clipboard and shows a toast.
        choose("复制链接")
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("http://share.example/a", clip.getItemAt(0).text.toString())
        assertEquals(a.getString(R.string.copyToClipboardFinished), ShadowToast.getTextOfLatestToast())
        // Still 3, so copying records no share.
        assertEquals(3, ShareAction.shared.size)
    }
}
