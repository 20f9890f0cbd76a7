package com.elritra.browser

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elritra.browser.TestSupport.idle
import com.elritra.browser.TestSupport.rows
import com.elritra.browser.TestSupport.waitUntil
import com.elritra.browser.activity.BrowserActivity
import com.elritra.browser.activity.SearchActivity
import com.elritra.browser.db.DBManager
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.widget.browser.KingWeb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Job 3: the search screen, opened from the browser's search box, and what the browser loads from it. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val started = mutableListOf<ActivityController<*>>()
    private val searchUrl = "https://m.baidu.com/s?from=&word="

    @Before
    fun setUp() {
        TestSupport.serve()
        TestSupport.clearDb()
    }

    @After
    fun tearDown() {
        started.forEach { it.pause().stop().destroy() }
        idle()
    }

    private fun <T : Activity> start(c: Class<T>, i: Intent = Intent()) =
        Robolectric.buildActivity(c, i).setup().also { started += it }.get()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun keywords(s: SearchActivity, list: Int) = rows(s.findViewById<RecyclerView>(list)).map { text(it, R.id.keywordText) }
    private fun loaded(b: BrowserActivity) =
        shadowOf((b.findViewById<LinearLayout>(R.id.webBox).getChildAt(0) as KingWeb).browserWeb()).lastLoadedUrl

    /** Taps the home's search box, opens the screen it asks for, lets [act] use it and hands its answer back. */
    private fun search(b: BrowserActivity, act: (SearchActivity) -> Unit) {
        val box = b.findViewById<EditText>(R.id.searchInput)
        box.layout(0, 0, 600, 100)
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300f, 50f, 0))
        val intent = shadowOf(b).nextStartedActivityForResult.intent
        val s = start(SearchActivity::class.java, intent)
        act(s)
        assertTrue(s.isFinishing)
        shadowOf(b).receiveResult(intent, shadowOf(s).resultCode, shadowOf(s).resultIntent)
    }

    @Test
    fun searchFromTheBrowser() {
        val b = TestSupport.launchBrowser().also { started += it }.get()
        // a keyword: the server's suggestions, then its search URL loads
        search(b) { s ->
            // typed quickly: both keystrokes' answers are in before the screen shows either, the last replaces the first
            s.findViewById<EditText>(R.id.searchInput).setText("天")
            Thread.sleep(300)
            s.findViewById<EditText>(R.id.searchInput).setText("天气")
            Thread.sleep(300)
            waitUntil("the suggestions") { s.findViewById<RecyclerView>(R.id.searchSuggestionList).adapter!!.itemCount > 0 }
            assertEquals(listOf("天气预报", "天气预报15天", "天气怎么样"), keywords(s, R.id.searchSuggestionList))
            s.findViewById<View>(R.id.searchBtn).performClick()
        }
        assertEquals(searchUrl + "%E5%A4%A9%E6%B0%94", loaded(b))
        // a URL loads itself
        search(b) { s ->
            s.findViewById<EditText>(R.id.searchInput).setText("www.example.com")
            s.findViewById<View>(R.id.searchBtn).performClick()
        }
        assertEquals("http://www.example.com", loaded(b))
        // history, newest first; a tapped entry searches again
        search(b) { s ->
            assertEquals(listOf("www.example.com", "天气"), keywords(s, R.id.historySearchList))
            rows(s.findViewById(R.id.historySearchList))[1].performClick()
        }
        assertEquals(searchUrl + "%E5%A4%A9%E6%B0%94", loaded(b))
        // nothing is kept in incognito mode
        AppSettings.setIncognitoModeOn(true)
        search(b) { s ->
            s.findViewById<EditText>(R.id.searchInput).setText("秘密")
            s.findViewById<View>(R.id.searchBtn).performClick()
        }
        assertEquals(searchUrl + "%E7%A7%98%E5%AF%86", loaded(b))
        val dao = DBManager.getDaoSession()!!.searchBeanDao
        assertEquals(3, dao.count())
        // clearing asks first; then the empty input cancels and the page stays
        search(b) { s ->
            s.findViewById<View>(R.id.clearHistorySearchBtn).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_cancel).performClick()
            assertEquals(3, dao.count())
            s.findViewById<View>(R.id.clearHistorySearchBtn).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
            assertEquals(0, dao.count())
            assertEquals(emptyList<String>(), keywords(s, R.id.historySearchList))
            s.findViewById<View>(R.id.searchBtn).performClick()
            assertEquals(Activity.RESULT_CANCELED, shadowOf(s).resultCode)
        }
        assertEquals(searchUrl + "%E7%A7%98%E5%AF%86", loaded(b))
    }

    @Test
    fun searchButtonModes() {
        val s = start(SearchActivity::class.java)
        val input = s.findViewById<EditText>(R.id.searchInput)
        fun mode(t: String): String { input.setText(t); return text(s.window.decorView, R.id.searchBtn) }
        assertEquals("取消", mode(""))
        assertEquals("取消", mode("   "))
        assertEquals("进入", mode("m.example.com/a?b=1"))
        assertEquals("搜索", mode("a&b c"))
        // Enter does what the button says; the keyword is encoded into the search URL
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals(searchUrl + "a%26b+c", shadowOf(s).resultIntent.getStringExtra("url"))
        assertEquals(1, DBManager.getDaoSession()!!.searchBeanDao.count()) // one search for one press
        // a text handed in (the tab's address) starts in its mode and keeps its scheme
        val t = start(SearchActivity::class.java, Intent().putExtra("text", "https://www.example.com/x"))
        assertEquals("进入", text(t.window.decorView, R.id.searchBtn))
        t.findViewById<View>(R.id.searchBtn).performClick()
        assertEquals("https://www.example.com/x", shadowOf(t).resultIntent.getStringExtra("url"))
    }
}
