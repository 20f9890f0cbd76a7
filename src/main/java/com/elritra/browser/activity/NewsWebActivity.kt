/*
 * Shows one news article in an embedded WebView. onCreate configures the view and loads the page,
 * back presses walk the page history before leaving, and onDestroy releases the WebView. The page
 * closes at once when it is started without a non-empty url extra.
 */
package com.elritra.browser.activity

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebViewClient
import com.elritra.browser.R
import com.elritra.browser.activity.base.BaseActivity
import kotlinx.android.synthetic.main.activity_news_web.*

/**
 * 资讯详情：在 WebView 中打开 extra "url"
 */
class NewsWebActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_web)
        toolbar.title = ""
        setSupportActionBar(toolbar)

        newsWeb.settings.javaScriptEnabled = true
        newsWeb.settings.domStorageEnabled = true
        // 文中的链接仍在本页打开
        newsWeb.webViewClient = WebViewClient()
        val url = intent.getStringExtra("url")
        if (url.isNullOrEmpty()) {
            finish()
            return
        }
        newsWeb.loadUrl(url)
    }

    override fun onBackPressed() {
        // Back steps through pages visited inside the WebView first; only when there is no earlier
        // page does the activity itself close.
        if (newsWeb.canGoBack()) {
            newsWeb.goBack()
            return
        }
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        newsWeb.destroy()
        super.onDestroy()
    }
}
