/*
 * Lets the user change browser options kept in AppSettings: switches for incognito, graph-free,
 * ad-blocking, full-screen, page-recovery and night-mode settings, plus a choice of user-agent
 * string. Each switch reads its stored value once in onCreate and writes every change straight
 * back. Toggling night mode also recreates the activity. The user agent is picked from a
 * single-choice dialog whose labels come from the uaNames array and whose values are the matching
 * entries of uaList.
 */
package com.elritra.browser.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import com.elritra.browser.R
import com.elritra.browser.activity.base.BaseActivity
import com.elritra.browser.manager.AppSettings
import kotlinx.android.synthetic.main.activity_setting.*

/**
 * 设置：AppSettings 中保存的各项开关和浏览器标识
 */
class SettingActivity : BaseActivity() {

    // 与 AppSettings.getUaName() 的各分支一致，"" 为 WebView 默认标识
    private val uaList = arrayOf("",
            "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A403 Safari/8536.25",
            "Mozilla/5.0 (iPad; U; CPU OS 3_2 like Mac OS X; en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) Version/4.0.4 Mobile/7B334b Safari/531.21.10",
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        toolbar.title = ""
        setSupportActionBar(toolbar)

        incognitoSwitch.isChecked = AppSettings.isIncognitoModeOn()
        graphFreeSwitch.isChecked = AppSettings.isGraphFreeModeOn
        blockAdSwitch.isChecked = AppSettings.isAutoBlockWebAd
        fullScreenSwitch.isChecked = AppSettings.isFullScreenModeOn
        pageRecoverySwitch.isChecked = AppSettings.isPageRecovery()
        nightModeSwitch.isChecked = AppSettings.isNightModeOn()
        incognitoSwitch.setOnCheckedChangeListener { _, b -> AppSettings.setIncognitoModeOn(b) }
        graphFreeSwitch.setOnCheckedChangeListener { _, b -> AppSettings.setGraphFreeModeOn(b) }
        blockAdSwitch.setOnCheckedChangeListener { _, b -> AppSettings.setAutoBlockWebAd(b) }
        fullScreenSwitch.setOnCheckedChangeListener { _, b -> AppSettings.setFullScreenModeOn(b) }
        pageRecoverySwitch.setOnCheckedChangeListener { _, b -> AppSettings.setPageRecovery(b) }
        // BaseActivity applies the night-mode setting in attachBaseContext when an activity is
        // created, so recreate() is what makes this screen switch theme right away.
        nightModeSwitch.setOnCheckedChangeListener { _, b -> AppSettings.setNightModeOn(b); recreate() }

        showUaName()
        // The dialog pre-selects the stored agent's index in uaList; a stored value not in the
        // list gives -1, which checks no item. Choosing row which stores uaList[which], so
        // R.array.uaNames must list its labels in the same order as uaList.
        uaBox.setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle(R.string.settingUa)
                    .setSingleChoiceItems(R.array.uaNames, uaList.indexOf(AppSettings.ua)) { dialog, which ->
                        AppSettings.setUa(uaList[which])
                        showUaName()
                        dialog.dismiss()
                    }
                    .show()
        }
    }

    private fun showUaName() {
        // A stored agent found in uaList is shown by the uaNames label at the same index, e.g.
        // index 2 shows the third label; a string not in the list gives -1 and is shown as the raw
        // agent text.
        val index = uaList.indexOf(AppSettings.ua)
        uaName.text = if (index < 0) AppSettings.ua else resources.getStringArray(R.array.uaNames)[index]
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
