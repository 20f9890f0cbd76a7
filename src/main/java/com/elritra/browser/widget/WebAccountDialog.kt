/*
 * Asks whether to keep a login found on a page. showDialog stores host, user and password, shows
 * the dialog and fills the prompt; the save button passes the three stored values to
 * AppSettings.saveWebAccountData.
 */
package com.elritra.browser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.elritra.browser.R
import com.elritra.browser.manager.AppSettings

/**
 * 网页上发现登录信息时询问是否保存；保存后再访问该网站时自动填写
 */
class WebAccountDialog(context: Activity) : Dialog(context, R.style.commonDialog) {

    private var mHost = ""
    private var mUser = ""
    private var mPwd = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_common)
        window?.setWindowAnimations(R.style.dialogAnim)
        findViewById<Button>(R.id.btn_confirm).setText(R.string.save)
        findViewById<Button>(R.id.btn_cancel).setText(R.string.notSave)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // Saves the values from the latest showDialog call; the cancel button stores nothing.
            AppSettings.saveWebAccountData(mHost, mUser, mPwd)
            dismiss()
        }
        findViewById<Button>(R.id.btn_cancel).setOnClickListener { dismiss() }
    }

    fun showDialog(host: String, user: String, pwd: String) {
        mHost = host
        mUser = user
        mPwd = pwd
        super.show()
        // Set after super.show(), because the views exist only once onCreate has run; the prompt
        // takes the user first, then the host.
        findViewById<TextView>(R.id.message).text = context.getString(R.string.saveWebAccountPrompt, user, host)
    }
}
