/*
 * Shows a logout confirmation screen: confirm revokes the QQ and WeChat authorizations through the
 * Umeng share API, clears the saved user data with null and closes the screen, while back and
 * cancel only close it.
 */
package com.elritra.browser.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.elritra.browser.R
import com.elritra.browser.manager.AppSettings

/**
 * 退出登录
 */
class LogOutAccountActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_out_account)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.ulc_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.logOutAccount_confirm).setOnClickListener {
            logOutUserInfo()
        }

        findViewById<TextView>(R.id.logOutAccount_cancel).setOnClickListener {
            finish()
        }
    }

    //退出登录
    fun logOutUserInfo(){
        // No listener is passed, so neither revocation result is checked before the user data is
        // cleared and the screen finishes.
        UMShareAPI.get(this).deleteOauth(this,   SHARE_MEDIA.QQ, null);
        UMShareAPI.get(this).deleteOauth(this,  SHARE_MEDIA.WEIXIN, null);
        AppSettings.setUserData(null)
        finish()

    }


}
