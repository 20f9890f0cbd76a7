/*
 * Shows the logged-in user's avatar and nickname from AppSettings and offers three actions:
 * opening the cloud sync screen, logging out through a confirmation dialog, and viewing the user
 * agreement text. Logout revokes QQ and WeChat authorisation through the Umeng share API, clears
 * the stored user data and closes the screen.
 */
package com.elritra.browser.activity

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.elritra.browser.R
import com.elritra.browser.activity.base.BaseActivity
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.extensions.loadImage
import com.elritra.browser.widget.CommonDialog
import com.elritra.browser.widget.UserAgreementTextDialog

class UserInfoActivity : BaseActivity() {
    private var commonDialog: CommonDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The title is blanked before the toolbar becomes the action bar, so no title text
        // appears.
        toolbar.title = ""
        setSupportActionBar(findViewById(R.id.toolbar))
        val userInfo = AppSettings.getUserData()
        // With no stored user, the avatar and nickname views keep their layout defaults.
        if (userInfo != null) {
            val headIcon = findViewById<ImageView>(R.id.headerIcon)
            // showCircle = true asks loadImage for a circular avatar.
            headIcon.loadImage(userInfo.iconUrl, showCircle = true)
            val nickName = findViewById<TextView>(R.id.nickName)
            nickName.text = userInfo.nickName
        }

        findViewById<RelativeLayout>(R.id.cloudSyncBox).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val context: Context = this@UserInfoActivity
                val intent = Intent(context, CloudSyncCheckActivity::class.java)
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
        })

        findViewById<TextView>(R.id.exitAccount).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The dialog is created once and reused, while its callback is set again on every
                // click.
                if (commonDialog == null) {
                    commonDialog = CommonDialog(this@UserInfoActivity, true, this@UserInfoActivity.resources.getString(R.string.exitLoginPrompt))
                }
                commonDialog!!.setBtnClickCallback(object : CommonDialog.BtnClickCallback {
                    override fun onConfirmBtnClick(dialog: Dialog) {
                        // Both QQ and WeChat authorisations are removed whichever one was used to
                        // log in, and no listener receives the results.
                        UMShareAPI.get(this@UserInfoActivity).deleteOauth(this@UserInfoActivity, SHARE_MEDIA.QQ, null)
                        UMShareAPI.get(this@UserInfoActivity).deleteOauth(this@UserInfoActivity, SHARE_MEDIA.WEIXIN, null)
                        // Storing null removes the saved user.
                        AppSettings.setUserData(null)
                        dialog.dismiss()
                        this@UserInfoActivity.finish()
                    }

                    override fun onCancelBtnClick(dialog: Dialog) {
                        dialog.dismiss()
                    }

                })
                commonDialog!!.show()
                // The confirm label is set after show, so it is applied each time the dialog
                // opens.
                commonDialog!!.setConfirmBtnText(this@UserInfoActivity.resources.getString(R.string.exitLogin))
            }

        })

        findViewById<TextView>(R.id.privacyPolicyLogin).setOnClickListener {
            UserAgreementTextDialog.show(this)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes the screen, and the call still passes on to the
            // superclass.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
