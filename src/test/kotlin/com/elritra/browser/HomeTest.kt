/*
 * Drives the browser's home screen under Robolectric against the answer files that
 * TestSupport.serve sets up. It checks that site categories stored by an earlier run show before
 * any answer, and that the server's data replaces them once the activity has resumed. The first
 * test then rewrites the served weather and news files and calls the refresh handlers directly, so
 * each later assertion depends on the file edit just before it. The second test sends a pull while
 * a next-page request is still out and checks that both answers land in order. Texts are read by a
 * recursive walk over TextViews.
 */
package com.elritra.browser

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.elritra.browser.TestSupport.idle
import com.elritra.browser.TestSupport.rows
import com.elritra.browser.TestSupport.waitUntil
import com.elritra.browser.activity.BrowserActivity
import com.elritra.browser.adapter.NewsAdapter
import com.elritra.browser.fragment.TabNewsFragment
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.widget.browser.BrowserHome
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 2: the home page. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Built lazily so each test can write its served files and settings before the controller
     * exists; both tests use it, so close() always finds it built.
     */
    private val browser by lazy { Robolectric.buildActivity(BrowserActivity::class.java) }

    @After
    fun close() {
        // Takes the activity down to destroy, so it does not outlive the test.
        browser.pause().stop().destroy()
    }

    /**
     * Collects every TextView's text under v, depth first in child order; any other kind of view
     * yields nothing, so for a row the first element is the first text it holds.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Takes each child's first text, its heading such as "[ 缓存 ]"; first() throws if a child holds
     * no TextView.
     */
    private fun categories(list: ViewGroup) = (0 until list.childCount).map { texts(list.getChildAt(it)).first() }

    @Test
    fun homeShowsTheServersDataAfterTheCachedSitesAndRefreshes() {
        // The directory of served answer files; editing a file there changes what later requests
        // get.
        val data = TestSupport.serve()
        // the site categories an earlier run stored
        AppSettings.saveWebsiteData("""{"moreLink":"https://nav.example.com/","categoryList":[{"categoryName":"缓存",""" +
            """"categoryUrl":"https://nav.example.com/c","lstWebSite":[{"webName":"旧站","webUrl":"https://old.example.com/"}]}]}""")
        // Only create() runs here, so the cached state can be checked before start, resume and the
        // rest of the lifecycle run on the line after.
        val home = browser.create().get().findViewById<View>(R.id.homeRootView)
        val sites = home.findViewById<ViewGroup>(R.id.websiteList)
        val sections = home.findViewById<RecyclerView>(R.id.sectionList)
        // shown before the server answers
        assertEquals(0, sections.adapter!!.itemCount)
        // The single category comes from the JSON saved above, its name shown wrapped in brackets.
        assertEquals(listOf("[ 缓存 ]"), categories(sites))
        // Completes the lifecycle; the wait below then polls until every part of the home is
        // filled.
        browser.start().postCreate(null).resume().visible()

        val hotWords = home.findViewById<RecyclerView>(R.id.hotWordList)
        val recommended = home.findViewById<RecyclerView>(R.id.recommendWebsiteList)
        val news = home.findViewById<ViewPager>(R.id.viewPager)
        val temperature = home.findViewById<TextView>(R.id.temperature)
        // Waits on all seven widgets at once because each is filled by its own answer, in no fixed
        // order; commonList is looked up on each poll because it belongs to a news page that may
        // not exist yet.
        waitUntil("the home's data") {
            sections.adapter!!.itemCount > 0 && hotWords.adapter!!.itemCount > 0 && recommended.adapter!!.itemCount > 0 &&
                sites.childCount == 3 && (news.adapter?.count ?: 0) > 0 && temperature.text.isNotEmpty() &&
                (home.findViewById<RecyclerView>(R.id.commonList)?.adapter?.itemCount ?: 0) > 0
        }
        assertEquals("25°", temperature.text.toString())
        // City and condition, a newline, then the value 42 with its word, as built from the served
        // forecast.
        assertEquals("北京 晴 \n42 优", home.findViewById<TextView>(R.id.weather).text.toString())
        // Only the first four section rows are checked by text; the total of 8 is checked from the
        // adapter.
        assertEquals(listOf("新闻", "视频", "小说", "游戏"), rows(sections).take(4).map { texts(it).first() })
        assertEquals(8, sections.adapter!!.itemCount)
        val words = rows(hotWords).map { texts(it).first() }
        // Four distinct words taken from the six candidates listed next; which four is not fixed,
        // so only membership is checked, not order.
        assertEquals(4, words.toSet().size)
        assertTrue(words.toString(), listOf("今日天气", "世界杯赛程", "新款手机", "高铁时刻表", "电影排行", "家常菜谱").containsAll(words))
        assertEquals("示例新闻", texts(rows(recommended).first()).first())
        assertEquals(5, recommended.adapter!!.itemCount)
        assertEquals(listOf("[ 新闻 ]", "[ 影视 ]", "[ 生活 ]"), categories(sites))
        assertEquals(listOf("[ 新闻 ]", "头条", "日报", "晚报"), texts(sites.getChildAt(0)).take(4))
        assertEquals(3, AppSettings.cachedWebsiteData!!.categoryList.size)
        assertEquals(listOf("推荐", "科技", "体育", "娱乐"), (0 until news.adapter!!.count).map { news.adapter!!.getPageTitle(it) })
        val newsList = home.findViewById<RecyclerView>(R.id.commonList)
        assertTrue(texts(rows(newsList).first()).contains("城市公园迎来赏花季"))

        // pull to refresh asks again: the weather has changed meanwhile
        val weather = File(data, "weather.json")
        // replace needs the exact text "\"now\": 25"; if it is absent the file stays the same and
        // the wait below times out.
        weather.writeText(weather.readText().replace("\"now\": 25", "\"now\": 30"))
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipe.isRefreshing = true
        (home.parent as BrowserHome).onRefresh()
        waitUntil("the refreshed weather") { temperature.text.toString() == "30°" }
        assertFalse(swipe.isRefreshing)
        // a forecast without the current temperature keeps the last one shown
        weather.writeText(weather.readText().replace("\"pm25\": 42, \"now\": 30,", "\"pm25\": 60,"))
        (home.parent as BrowserHome).onRefresh()
        // Waits on the air-quality end of the weather line, since the temperature is expected not
        // to change.
        waitUntil("the forecast without a temperature") { home.findViewById<TextView>(R.id.weather).text.endsWith("60 良") }
        assertEquals("30°", temperature.text.toString())

        // two newer news items come: a pull on the news tab puts them on top, and scrolling for more repeats none
        val newsFile = File(data, "news.json")
        // The recommend list is rebuilt with two retitled copies of its first item ahead of the
        // old items; with the 9 titles waited for below, the tab held 7 before.
        val newsData = JsonParser().parse(newsFile.readText()).asJsonObject
        val recommend = newsData["items"].asJsonObject["recommend"].asJsonArray
        newsData["items"].asJsonObject.add("recommend", JsonArray().apply {
            listOf("新闻二", "新闻一").forEach { t -> add(recommend[0].asJsonObject.deepCopy().apply { addProperty("title", t) }) }
            addAll(recommend)
        })
        newsFile.writeText(newsData.toString())
        // The first news tab; its onRefresh asks the news server again.
        val tab = browser.get().supportFragmentManager.fragments.filterIsInstance<TabNewsFragment>()[0]
        fun titles() = (newsList.adapter as NewsAdapter).datas.map { it.title }
        tab.onRefresh()
        waitUntil("the newer news") { titles().size == 9 }
        assertEquals(listOf("新闻二", "新闻一", "城市公园迎来赏花季"), titles().take(3))
        // After the scroll, any load of more items must add none of the nine already held, so the
        // count stays 9.
        rows(newsList)
        newsList.smoothScrollBy(0, 200)
        idle(1000)
        assertEquals(9, titles().size)
    }

    @Test
    fun aPullWhileMoreNewsLoadsIsSentAfterIt() {
        val data = TestSupport.serve()
        // the recommend tab holds 25 items, more than its first page of 20
        val newsFile = File(data, "news.json")
        val newsData = JsonParser().parse(newsFile.readText()).asJsonObject
        val sample = newsData["items"].asJsonObject["recommend"].asJsonArray[0].asJsonObject
        fun items(titles: List<String>) = JsonArray().apply { titles.forEach { t -> add(sample.deepCopy().apply { addProperty("title", t) }) } }
        // Titles from "旧闻25" down to "旧闻1", newest first: 25 items against a first page of 20
        // leaves 5 for the next page.
        val old = (25 downTo 1).map { "旧闻$it" }
        newsData["items"].asJsonObject.add("recommend", items(old))
        newsFile.writeText(newsData.toString())
        browser.setup()
        waitUntil("the news tabs") { browser.get().supportFragmentManager.fragments.any { it is TabNewsFragment } }
        val tab = browser.get().supportFragmentManager.fragments.filterIsInstance<TabNewsFragment>()[0]
        val newsList = tab.requireView().findViewById<RecyclerView>(R.id.commonList)
        fun titles() = (newsList.adapter as NewsAdapter).datas.map { it.title }
        waitUntil("the first page") { titles().size == 20 }

        // two newer items come; more is asked for, and a pull comes before its answer
        newsData["items"].asJsonObject.add("recommend", items(listOf("新闻二", "新闻一") + old))
        newsFile.writeText(newsData.toString())
        rows(newsList)
        // stopScroll halts the motion right away, so the pull below is sent while the next-page
        // request is still out.
        newsList.smoothScrollBy(0, 200); newsList.stopScroll()
        tab.onRefresh()
        // 27 = the first page's 20, the 2 newer items on top and the 5 left for the next page; the
        // refresh flag must also be off, meaning both answers are in.
        waitUntil("both answers") { titles().size == 27 && !tab.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }
        // The exact order: the two newer items, then all 25 old ones once each, with none repeated
        // even though the list shifted by two.
        assertEquals(listOf("新闻二", "新闻一") + old, titles())
    }
}
