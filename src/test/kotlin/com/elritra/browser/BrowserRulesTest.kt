/*
 * Checks three rules the browser relies on. The first is which sub-request hosts the ad blocker
 * answers instead of letting them load. The second is which URLs count as forbidden under the
 * packed and the stored rule lists. The third is how autoAddScheme, getUrlFaviconUrl and
 * getUrlDomainName format URLs. setUp nulls AdBlockManager's lists before each test, so a check
 * cannot use lists left by an earlier test.
 */
package com.elritra.browser

import android.net.Uri
import android.webkit.WebResourceRequest
import android.widget.LinearLayout
import com.elritra.browser.TestSupport.idle
import com.elritra.browser.data.WebForbiddenData
import com.elritra.browser.extensions.autoAddScheme
import com.elritra.browser.extensions.getUrlDomainName
import com.elritra.browser.extensions.getUrlFaviconUrl
import com.elritra.browser.extensions.isForbiddenUrl
import com.elritra.browser.manager.AdBlockManager
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.widget.browser.KingWeb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the browser jobs rest on: the ad-block host match, the forbidden-rule match, the URL formatting. */
@RunWith(RobolectricTestRunner::class)
class BrowserRulesTest {

    @Before
    fun setUp() {
        // The lists are held in AdBlockManager between tests, so they are cleared here and read
        // again from what AppSettings holds.
        AdBlockManager.mWebAdBlackList = null; AdBlockManager.mWebAdWhiteList = null
        AdBlockManager.mWebForbiddenList = null
    }

    /**
     * A minimal request for a sub-resource. Only the URL varies, and it is never the main frame.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun adBlockHostMatch() {
        // Each list is a run of hosts separated by a vertical bar.
        AppSettings.setWebAdBlackString("ads.example.com|tracker.example.net")
        AppSettings.setWebAdWhiteString("www.example.com")
        val ctl = TestSupport.launchBrowser()
        // This class installs no WebView shadow of its own. webBox is found straight from the
        // activity, and its first child is the first tab.
        val web = (ctl.get().findViewById<LinearLayout>(R.id.webBox).getChildAt(0) as KingWeb).browserWeb()
        val client = shadowOf(web).webViewClient
        // Each page start sets the page that later requests belong to, which decides whether the
        // white list applies.
        fun page(url: String) = client.onPageStarted(web, url, null)
        // A request is blocked when shouldInterceptRequest returns a response. A null return lets
        // the WebView load the request.
        fun blocked(url: String) = client.shouldInterceptRequest(web, request(url)) != null

        page("http://blog.example.org/post")
        assertTrue(blocked("http://ads.example.com/banner.js"))
        assertTrue(blocked("https://ADS.Example.COM:8443/x.gif"))   // the host, in any case, on any port
        assertFalse(blocked("http://cdn.ads.example.com/x.js"))     // the very host only
        // A listed host that appears only in the path does not count.
        assertFalse(blocked("http://www.example.org/ads.example.com"))
        // a white-listed page (in any case) loads its ads; the next page is blocked again
        page("http://WWW.EXAMPLE.COM/")
        assertFalse(blocked("http://ads.example.com/banner.js"))
        page("http://news.example.org/")
        assertTrue(blocked("http://tracker.example.net/t.js"))
        // Ends the browser and runs its pending work so that nothing carries over into the next
        // test.
        ctl.pause().stop().destroy(); idle()
    }

    @Test
    fun forbiddenRuleMatch() {
        // the rules packed with the app, until the server's are stored
        assertTrue("http://forbidden.example".isForbiddenUrl())
        // A bare host without a scheme matches too.
        assertTrue("forbidden.example".isForbiddenUrl())
        assertFalse("http://example.com".isForbiddenUrl())
        assertFalse("http://www.example.com/s?q=(a".isForbiddenUrl())   // taken literally, not as a pattern
        // stored rules: an update adds and replaces by id, a deletion takes its rule out
        AppSettings.updateWebForbidden(listOf(WebForbiddenData(9, "casino.example", 1700000000), WebForbiddenData(3, "phishing.example", 1700000000)),
            listOf(WebForbiddenData(1, "forbidden.example", 1700000000)))
        // The stored list is read again after the cache is cleared. Ids 9 and 3 are added, and the
        // rule with id 1 is deleted.
        AdBlockManager.mWebForbiddenList = null
        assertTrue("http://casino.example".isForbiddenUrl())
        assertTrue("http://phishing.example".isForbiddenUrl())
        // The phishing.example rule does not match another domain that shares its first label.
        assertFalse("http://phishing.test".isForbiddenUrl())
        // The rule that had id 1 was deleted, so it no longer applies.
        assertFalse("http://forbidden.example".isForbiddenUrl())
        // A host named in neither list is still forbidden, so the update kept the other rules.
        assertTrue("http://malware.test".isForbiddenUrl())
    }

    @Test
    fun urlFormatting() {
        assertEquals("http://www.example.com", "www.example.com".autoAddScheme())
        assertEquals("https://www.example.com/a", "https://www.example.com/a".autoAddScheme())
        assertEquals("", "".autoAddScheme())
        // Scheme, host and port are kept, and the path and query give way to /favicon.ico.
        assertEquals("https://www.example.com:8080/favicon.ico", "https://www.example.com:8080/a/b?c=1".getUrlFaviconUrl())
        // The host alone. Text that does not parse as a URL gives an empty string.
        assertEquals("www.example.com", "http://www.example.com/a?b=1".getUrlDomainName())
        assertEquals("", "not a url".getUrlDomainName())
    }
}
