/*
 * Shows three switches that control which data cloud sync covers: bookmarks, history and home-page
 * bookmarks. Each switch starts from the value stored in AppSettings. Each toggle writes the new
 * value straight back to AppSettings, so there is no separate save step. The toolbar's home button
 * closes the page.
 */
package com.elritra.browser.activity

import android.os.Bundle
import android.view.MenuItem
import com.elritra.browser.R
import com.elritra.browser.activity.base.BaseActivity
import com.elritra.browser.manager.AppSettings
import kotlinx.android.synthetic.main.activity_cloud_sync_check.*

/**
 * 云同步选项：书签、历史、主页书签
 */
class CloudSyncCheckActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_sync_check)
        toolbar.title = ""
        setSupportActionBar(toolbar)

        // The checked states are loaded before any listener is attached, so setting them from the
        // stored values does not write those values back to AppSettings.
        syncBookmarkSwitch.isChecked = AppSettings.isSyncBookmarkOn
        syncHistorySwitch.isChecked = AppSettings.isSyncHistoryOn
        syncHomeBookmarkSwitch.isChecked = AppSettings.isSyncHomeBookmarkOn
        syncBookmarkSwitch.setOnCheckedChangeListener { _, b -> AppSettings.setSyncBookmark(b) }
        syncHistorySwitch.setOnCheckedChangeListener { _, b -> AppSettings.setSyncHistoryOn(b) }
        syncHomeBookmarkSwitch.setOnCheckedChangeListener { _, b -> AppSettings.setSyncHomeBookmark(b) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
