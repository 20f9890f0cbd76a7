/*
 * Checks under Robolectric that settings changed in SettingActivity reach the browser's open and
 * new tabs, its history and its ad interception, and that night mode moves between the two
 * screens. Page loads are simulated by calling each tab's WebView client callbacks directly. Menu
 * items are tapped by their label in the HomeMenuDialog list. The SettingActivity intent the
 * browser starts is captured and built by hand while the browser controller is paused or stopped,
 * as the system would. Each test sets the shared controller, which close() tears down.
 */
package com.elritra.browser

import android.app.Activity
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.elritra.browser.TestSupport.idle
import com.elritra.browser.TestSupport.rows
import com.elritra.browser.activity.BrowserActivity
import com.elritra.browser.activity.SettingActivity
import com.elritra.browser.db.DBManager
import com.elritra.browser.manager.AdBlockManager
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.widget.HomeMenuDialog
import com.elritra.browser.widget.browser.KingWeb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** Job 20: the settings, from the page menu to where the code reads them. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Set by each test before its first check, and read by close(); in the night test, get() on it
     * returns the browser AppCompat made again.
     */
    private lateinit var controller: ActivityController<BrowserActivity>

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    /**
     * The exact user agent expected on every tab once the second entry of the user-agent dialog is
     * picked; it is compared whole against userAgentString.
     */
    private val iphone = "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) " +
        "Version/6.0 Mobile/10A403 Safari/8536.25"

    /**
     * Each child of webBox is one tab, in order, so index 0 is the first tab; every child is cast
     * to KingWeb.
     */
    private fun tabs(browser: BrowserActivity) = browser.findViewById<ViewGroup>(R.id.webBox)
        .let { box -> (0 until box.childCount).map { (box.getChildAt(it) as KingWeb).browserWeb() } }

    /** A page loads in the tab and gets its title, as the WebView reports them. */
    private fun visit(web: WebView, url: String, title: String) {
        // Robolectric's WebView loads nothing, so the app's own callbacks are called in the order
        // a real load gives them: start, then title. History is written from them, as
        // historyRows() going from 0 to 1 after one visit shows.
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        shadowOf(web).webChromeClient.onReceivedTitle(web, title)
    }

    /**
     * Opens the page menu and lets the looper show it. It takes the newest HomeMenuDialog, in case
     * older ones are still in ShadowDialog's list, and clicks the first row whose label equals
     * item; first() throws if no row matches.
     */
    private fun menu(browser: BrowserActivity, item: String) {
        browser.findViewById<View>(R.id.menuBox).performClick()
        idle()
        rows(ShadowDialog.getShownDialogs().last { it is HomeMenuDialog }.findViewById<RecyclerView>(R.id.menuList))
            .first { it.findViewById<TextView>(R.id.menuText).text == item }.performClick()
    }

    private fun historyRows() = DBManager.getDaoSession()!!.webHistoryBeanDao.loadAll().size

    /**
     * Uses the String overload of shouldInterceptRequest; a non-null response means the request
     * was blocked.
     */
    private fun blocksAd(web: WebView) = shadowOf(web).webViewClient.shouldInterceptRequest(web, "http://ads.example.com/ad.js") != null

    @Test
    fun settingsReachTheTabsHistoryAndAdBlocking() {
        TestSupport.serve()
        TestSupport.clearDb()
        // Pipe-separated hosts; the first is the one blocksAd() asks for.
        AppSettings.setWebAdBlackString("ads.example.com|tracker.example.net")
        AdBlockManager.mWebAdBlackList = null // an earlier test's list, kept in memory
        controller = TestSupport.launchBrowser()
        val browser = controller.get()
        val first = tabs(browser)[0]
        visit(first, "http://www.example.com/a", "A")
        assertEquals(1, historyRows())
        assertTrue(blocksAd(first))
        // Before any change: history is kept, ads are blocked and images load.
        assertFalse(first.settings.blockNetworkImage)

        menu(browser, "设置")
        val intent = shadowOf(browser).nextStartedActivity
        assertEquals(SettingActivity::class.java.name, intent.component!!.className)
        // The browser is paused while SettingActivity covers it and resumed after, so the changed
        // settings have reached the open tab by the time it resumes.
        controller.pause()
        val settings = Robolectric.buildActivity(SettingActivity::class.java, intent).setup().get()
        // One click each flips the switch from its starting state. Afterwards incognito is on
        // (history stays at 1), images are blocked and ad blocking is off, as the checks below
        // show.
        listOf(R.id.incognitoSwitch, R.id.graphFreeSwitch, R.id.blockAdSwitch).forEach { settings.findViewById<View>(it).performClick() }
        settings.findViewById<View>(R.id.uaBox).performClick()
        (ShadowDialog.getShownDialogs().last { it is AlertDialog } as AlertDialog).listView.performItemClick(null, 1, 1)
        idle()
        assertEquals("iPhone", settings.findViewById<TextView>(R.id.uaName).text.toString())
        settings.finish()
        controller.resume()
        idle()

        // In incognito the second visit adds no row, so the count stays 1.
        visit(first, "http://www.example.com/b", "B")
        assertEquals(1, historyRows())
        assertFalse(blocksAd(first))
        assertEquals(iphone, first.settings.userAgentString)
        assertTrue(first.settings.blockNetworkImage)
        // a new tab, from the window mode
        browser.findViewById<View>(R.id.webCountBox).performClick()
        // idle(600) moves the looper clock on so the window mode's delayed work has run before
        // addNewWeb is clicked; idle(3000) likewise lets the new tab be made.
        idle(600)
        browser.findViewById<View>(R.id.addNewWeb).performClick()
        idle(3000)
        val second = tabs(browser)[1]
        // A tab made after the change gets the same image and user-agent settings as the first
        // one.
        assertTrue(second.settings.blockNetworkImage)
        assertEquals(iphone, second.settings.userAgentString)
    }

    private fun night(a: Activity) =
        a.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    @Test
    fun nightModeFromTheMenuAndTheSwitch() {
        TestSupport.serve()
        // AppCompat makes every live screen again when the mode changes: forget those earlier tests left alive
        ReflectionHelpers.getStaticField<MutableCollection<*>>(AppCompatDelegate::class.java, "sActivityDelegates").clear()
        controller = TestSupport.launchBrowser()
        var browser = controller.get()
        visit(tabs(browser)[0], "http://www.example.com/a", "A")
        browser.findViewById<View>(R.id.webCountBox).performClick()
        idle(600)
        browser.findViewById<View>(R.id.addNewWeb).performClick()
        idle(3000)
        visit(tabs(browser)[1], "http://www.example.com/b", "B")
        assertFalse(night(browser))

        // the menu's night item: the browser is made again, night, with the same tabs and their addresses
        menu(browser, "夜间模式")
        // The browser is made again on the looper, so idle(3000) lets that finish;
        // controller.get() then returns the new activity, which is why browser is read again.
        idle(3000)
        browser = controller.get()
        assertTrue(night(browser))
        val box = browser.findViewById<ViewGroup>(R.id.webBox)
        // The titles come from each tab's webTitle field, in tab order, and match the two visits
        // made before the switch.
        assertEquals(listOf("A", "B"), (0 until box.childCount).map { box.getChildAt(it).findViewById<EditText>(R.id.webTitle).text.toString() })
        visit(tabs(browser)[1], "http://www.example.com/b", "B") // the restored page loads again

        // the settings switch turns it off there, and in the browser behind
        menu(browser, "设置")
        // Built from the intent the recreated browser started, so it opens already in night mode.
        val settings = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(browser).nextStartedActivity).setup()
        assertTrue(night(settings.get()))
        // The browser is stopped while the settings screen is on top, then started and resumed.
        // Night mode is read from controller.get() at that point, which is the instance the
        // controller holds after any recreation.
        controller.pause().stop()
        settings.get().findViewById<View>(R.id.nightModeSwitch).performClick()
        idle()
        assertFalse(night(settings.get()))
        settings.pause().stop().destroy()
        controller.start().resume()
        idle()
        assertFalse(night(controller.get()))
    }
}
