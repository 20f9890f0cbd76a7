/*
 * Exercises the bookmark and history pages of BookmarkAndWebHistoryActivity. Bookmarks are added
 * from the browser's page menu, then edited, opened in the background and deleted through a
 * long-press popup. History rows are grouped by day, selected and deleted. After each change made
 * while signed in, the test polls the StubServer's sync endpoint through cloud until the account's
 * list matches. A third test points the API server at a local socket that never answers and checks
 * that a signed-out delete never connects to it.
 */
package com.elritra.browser

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.elritra.browser.TestSupport.idle
import com.elritra.browser.TestSupport.rows
import com.elritra.browser.TestSupport.waitUntil
import com.elritra.browser.activity.BookmarkAndWebHistoryActivity
import com.elritra.browser.activity.EditWebsiteActivity
import com.elritra.browser.app.FingerApp
import com.elritra.browser.data.CloudData
import com.elritra.browser.data.UserData
import com.elritra.browser.db.DBManager
import com.elritra.browser.db.bean.BookmarkBean
import com.elritra.browser.db.bean.WebHistoryBean
import com.elritra.browser.fragment.BookmarkFragment
import com.elritra.browser.fragment.WebHistoryFragment
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.net.GsonProvider
import com.elritra.browser.widget.browser.FingerBrowser
import com.elritra.browser.widget.browser.KingWeb
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException

/** Jobs 8 and 9: the bookmark and history pages of BookmarkAndWebHistoryActivity, the server told of each change. */
@RunWith(RobolectricTestRunner::class)
class BookmarkHistoryTest {

    @Before
    fun setUp() {
        // Both calls run before every test, so each test starts without data left by another.
        TestSupport.serve()
        TestSupport.clearDb()
    }

    /** Signs [uid] in as the app stores it, with an account on the stand-in server. */
    private fun signIn(uid: String) {
        // The QQ prefix of the key matches the platform stored with the user on the next line.
        StubServer.accounts["QQ:$uid"] = JsonObject()
        AppSettings.setUserData(UserData(uid, "", "t3", "QQ"))
    }

    /** What the server holds in [list] for the account, as "title url" (history titles are URL-encoded). */
    private fun cloud(uid: String, list: String, data: Any = JsonObject()): List<String> {
        // The same sync endpoint the app posts to. Posting data adds it to the account, and the
        // default empty object only reads the account back.
        val c = URL("${StubServer.baseUrl}/browser/datasynch/index.html?snsid=$uid&pt=QQ").openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write(GsonProvider.gson!!.toJson(data).toByteArray()) }
        // Each item is flattened to its title and url joined by one space, so callers can compare
        // plain strings.
        return JsonParser().parse(c.inputStream.reader()).asJsonObject[list].asJsonArray
            .map { it.asJsonObject.let { o -> o["title"].asString + " " + o["url"].asString } }
    }

    /**
     * Returns the view of the first fragment of class c that the activity holds. requireView
     * throws if that fragment has no view yet.
     */
    private fun <T : Fragment> FragmentActivity.page(c: Class<T>) = supportFragmentManager.fragments.first { c.isInstance(it) }.requireView()
    /**
     * Reads the title of each row the list has laid out, in display order.
     */
    private fun titles(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.titleView).text.toString() }

    @Test
    fun bookmarks() {
        signIn("t3b")
        val ctl = TestSupport.launchBrowser()
        val browser = ctl.get()
        // The first child of fingerBrowserBox is the FingerBrowser. Its webBox holds one KingWeb
        // per tab, in tab order.
        val tabs = (browser.findViewById<ViewGroup>(R.id.fingerBrowserBox).getChildAt(0) as FingerBrowser).findViewById<LinearLayout>(R.id.webBox)
        fun web(i: Int) = (tabs.getChildAt(i) as KingWeb).browserWeb()
        // Opens the page menu, then clicks the row whose menuText equals text. first throws if no
        // such row is shown.
        fun menu(text: String) {
            browser.findViewById<View>(R.id.menuBox).performClick()
            rows(ShadowDialog.getLatestDialog().findViewById(R.id.menuList))
                .first { it.findViewById<TextView>(R.id.menuText).text == text }.performClick()
        }
        // two pages, each added from the page menu
        for ((url, title) in listOf("http://a.example/" to "页面A", "http://b.example/" to "页面B")) {
            // The start and title events a real load would send, so the browser treats url and
            // title as the current page.
            shadowOf(web(0)).webViewClient.onPageStarted(web(0), url, null)
            shadowOf(web(0)).webChromeClient.onReceivedTitle(web(0), title)
            menu("加入书签")
            // Keeps the two saveDate values apart, so the newest-first order asserted below is
            // well defined.
            Thread.sleep(2)
        }
        val dao = DBManager.getDaoSession()!!.bookmarkBeanDao
        // Both adds are stored in the order they were made.
        assertEquals(listOf("页面A http://a.example/", "页面B http://b.example/"), dao.loadAll().map { it.title + " " + it.url })

        menu("书签/历史")
        // The browser may have started several activities. The recorded starts are read until the
        // one for BookmarkAndWebHistoryActivity, and its Intent is kept to return the result
        // later.
        val toList = generateSequence { shadowOf(browser).nextStartedActivityForResult }
            .first { it.intent.component!!.className == BookmarkAndWebHistoryActivity::class.java.name }.intent
        val screen = Robolectric.buildActivity(BookmarkAndWebHistoryActivity::class.java, toList).setup().get()
        val list = screen.page(BookmarkFragment::class.java).findViewById<RecyclerView>(R.id.commonList)
        // Newest first, since B was saved after A.
        assertEquals(listOf("页面B", "页面A"), titles(list))
        fun longPress(i: Int, item: Int) {
            // Holds a touch on row i for a second of looper time, so the long press fires and its
            // popup appears. The item is then tapped in that popup.
            val row = rows(list)[i]
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            idle(1000) // held: the menu, and no click on release (the bookmark does not open)
            row.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5f, 5f, 0)); idle()
            assertFalse(screen.isFinishing)
            // The popup is read from the application shadow as the latest PopupWindow shown.
            shadowOf(screen.application).latestPopupWindow.contentView.findViewById<View>(item).performClick()
        }

        // edit A: the screen EditWebsiteActivity answers, the row, the table and the server take the new name
        longPress(1, R.id.editWebsite)
        // The popup's edit item starts EditWebsiteActivity for a result, and the editor is built
        // from that Intent.
        val edit = shadowOf(screen).nextStartedActivityForResult.intent
        val editor = Robolectric.buildActivity(EditWebsiteActivity::class.java, edit).setup().get()
        editor.findViewById<TextView>(R.id.name).text = "改名A"
        editor.findViewById<View>(R.id.sure).performClick()
        // Robolectric does not pass results between activities, so the editor's result code and
        // Intent are handed to the list screen by hand.
        shadowOf(screen).receiveResult(edit, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        idle()
        assertEquals(listOf("页面B", "改名A"), titles(list))
        // Only the edited bookmark is expected in the cloud's bklst. The two adds from the menu
        // are not.
        waitUntil("the server told of the edit") { cloud("t3b", "bklst") == listOf("改名A http://a.example/") }
        // Cached entities are dropped, so the query reads the stored title rather than an object
        // held in memory.
        dao.detachAll()
        assertEquals("改名A", dao.queryBuilder().list().first { it.url == "http://a.example/" }.title)

        // open A in the background: a second tab loads it
        longPress(1, R.id.openInBack)
        // The background tab appears only after posted work has run, so the looper is advanced
        // three seconds before the tabs are counted.
        idle(3000)
        assertEquals(2, tabs.childCount)
        assertEquals("http://a.example/", shadowOf(web(1)).lastLoadedUrl)

        // delete A: gone from the list, the table and the server
        longPress(1, R.id.deleteBookmark)
        // After the edit, row 1 is still A, now under its new name.
        assertEquals(listOf("页面B"), titles(list))
        assertEquals(listOf("页面B"), dao.loadAll().map { it.title })
        // The cloud's bklst becomes empty, because A was its only item.
        waitUntil("the server told of the delete") { cloud("t3b", "bklst").isEmpty() }

        // open B: the screen closes and the browser loads it
        rows(list)[0].performClick()
        // A plain click opens the bookmark: the screen finishes with the URL as its result.
        assertTrue(screen.isFinishing)
        // The list screen's result is handed back to the browser under the Intent that started it.
        shadowOf(browser).receiveResult(toList, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertEquals("http://b.example/", shadowOf(web(0)).lastLoadedUrl)
        // Ends the browser's lifecycle before the test returns.
        ctl.pause().stop().destroy()
    }

    @Test
    fun history() {
        signIn("t3h")
        // The pattern has four fraction digits, the same one the other tests use for their saved
        // dates.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS")
        // Gives today minus back days at the given hour, keeping the current minutes and seconds.
        // So day(0, 12) and day(0, 11) fall today and day(1, 12) falls yesterday.
        fun day(back: Int, hour: Int) = Calendar.getInstance().apply { add(Calendar.DATE, -back); set(Calendar.HOUR_OF_DAY, hour) }.time
        // Four visits: two today, one yesterday and one on a fixed older date, which makes three
        // day groups.
        val visits = listOf(day(0, 12), day(0, 11), day(1, 12), fmt.parse("2020-03-05 09:00:00.0000"))
        val rowsStored = visits.mapIndexed { i, t ->
            WebHistoryBean().apply {
                historicalID = "h$i"; title = "t$i"; url = "https://h$i.example/"; browseDate = fmt.format(t)
                // The first ten characters of browseDate, the yyyy-MM-dd part.
                classDate = browseDate.substring(0, 10); browseNum = 1
            }
        }
        // The same rows go into the local table and, through cloud, onto the server, so the later
        // delete can be checked in both places.
        DBManager.getDaoSession()!!.webHistoryBeanDao.insertInTx(rowsStored)
        cloud("t3h", "hrlst", CloudData(listOf(), listOf(), rowsStored))

        val screen = Robolectric.buildActivity(BookmarkAndWebHistoryActivity::class.java,
            Intent(FingerApp.instance, BookmarkAndWebHistoryActivity::class.java)).setup().get()
        // Page 1 of the ViewPager is the history page.
        screen.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val page = screen.page(WebHistoryFragment::class.java)
        val list = page.findViewById<RecyclerView>(R.id.commonList)
        // Newest first: t0 at noon today, t1 at eleven, t2 yesterday and t3 on the older date.
        assertEquals(listOf("t0", "t1", "t2", "t3"), titles(list))

        // grouped by day: the headers drawn over the list
        val headers = mutableListOf<String>()
        // The decoration draws its day headers with drawText. This Canvas subclass collects the
        // strings instead of drawing them, so the headers can be compared as text.
        list.getItemDecorationAt(0).onDrawOver(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { headers += text }
        }, list, RecyclerView.State())
        // One header for each of the three day groups. The older day is shown by its date.
        assertEquals(listOf("今天", "昨天", "2020-03-05"), headers)

        // select, select all, delete
        val editBtn = screen.findViewById<TextView>(R.id.editBtn)
        val checkAll = page.findViewById<TextView>(R.id.checkAll)
        val delete = page.findViewById<TextView>(R.id.delete)
        assertEquals(View.VISIBLE, editBtn.visibility)
        // In edit mode, clicking a row selects it instead of opening it.
        editBtn.performClick()
        rows(list)[3].performClick()
        // The delete label carries the number of selected rows in brackets.
        assertEquals("删除(1)", delete.text.toString())
        checkAll.performClick()
        // Select-all picks all four rows, and the same button changes its label.
        assertEquals("删除(4)" to "取消全选", delete.text.toString() to checkAll.text.toString())
        checkAll.performClick()
        // A second click clears the selection, and with nothing selected the delete label drops
        // its count.
        assertEquals("删除" to "全选", delete.text.toString() to checkAll.text.toString())
        // Selects the two older rows, t2 and t3, and deletes them.
        rows(list)[2].performClick(); rows(list)[3].performClick()
        delete.performClick()
        assertEquals(listOf("t0", "t1"), titles(list))
        assertEquals(listOf("t0", "t1"), DBManager.getDaoSession()!!.webHistoryBeanDao.loadAll().map { it.title }.sorted())
        // Only the part before the space is compared, since the cloud's entries also carry the
        // URL.
        waitUntil("the server told of the delete") { cloud("t3h", "hrlst").map { it.substringBefore(' ') } == listOf("t0", "t1") }

        // open: out of edit mode a row hands its URL back and closes the screen
        editBtn.performClick()
        // The edit button was clicked again just above, which leaves edit mode, so this click
        // opens the row.
        rows(list)[1].performClick()
        assertTrue(screen.isFinishing)
        // The result is RESULT_OK with the row's URL under the url extra.
        assertEquals(Activity.RESULT_OK to "https://h1.example/", shadowOf(screen).resultCode to shadowOf(screen).resultIntent.getStringExtra("url"))
    }
    /** Signed out, a delete stays local: the server is not told. */
    @Test
    fun signedOutDeleteStaysLocal() {
        AppSettings.setUserData(null)
        // A loopback socket with a backlog of one and a 300 ms accept timeout. It never answers,
        // so it only reveals whether a connection was attempted.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 300 }
        // The api_server preference in fingerBrowser is pointed at that socket, so a request to
        // the API server would arrive there.
        FingerApp.instance.getSharedPreferences("fingerBrowser", 0).edit().putString("api_server", "http://127.0.0.1:${server.localPort}").commit()
        val dao = DBManager.getDaoSession()!!.bookmarkBeanDao
        dao.insert(BookmarkBean().apply { title = "A"; url = "https://a.example/"; saveDate = "2024-01-01 10:00:00.0000" })
        val screen = Robolectric.buildActivity(BookmarkAndWebHistoryActivity::class.java, Intent(FingerApp.instance, BookmarkAndWebHistoryActivity::class.java)).setup().get()
        val bookmarks = screen.supportFragmentManager.fragments.first { it is BookmarkFragment }
        // performLongClick fires the long-click listener directly, without the timed touch
        // sequence used in bookmarks.
        rows(bookmarks.requireView().findViewById(R.id.commonList))[0].performLongClick()
        shadowOf(screen.application).latestPopupWindow.contentView.findViewById<View>(R.id.deleteBookmark).performClick()
        // The row is removed locally right away.
        assertEquals(0L, dao.count())
        // A timeout from accept means no connection arrived within 300 ms. use closes the socket
        // afterwards.
        server.use { assertThrows(SocketTimeoutException::class.java) { it.accept() } }
    }
}
