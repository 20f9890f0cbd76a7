/*
 * Signs the user in through QQ or WeChat authorization and turns the returned profile into an app
 * account. Tapping a login button shows the loading spinner and calls ShareManager.authorize. On
 * success the profile map goes to createUserByAuthData, which fills gaps with defaults and hands
 * the fields to UserPresenter. On error or cancel a toast appears and the spinner is hidden. The
 * presenter's result comes back through the UserContract.View overrides, where success stores the
 * user in AppSettings and closes the screen.
 */
package com.elritra.browser.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.umeng.socialize.bean.SHARE_MEDIA
import com.elritra.browser.R
import com.elritra.browser.activity.base.BaseActivity
import com.elritra.browser.data.UserData
import com.elritra.browser.extensions.toast
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.manager.ShareManager
import com.elritra.browser.presenter.UserContract
import com.elritra.browser.presenter.UserPresenter
import com.elritra.browser.widget.UserAgreementTextDialog

class LoginActivity : BaseActivity(), View.OnClickListener, UserContract.View {

    /**
     * Built with this activity as its view, so its results come back through the create-user
     * callbacks below.
     */
    private val presenter: UserPresenter = UserPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_3dlogin)
        findViewById<ImageView>(R.id.backBtn).setOnClickListener(this)
        findViewById<ImageButton>(R.id.qq_login).setOnClickListener(this)
        findViewById<ImageButton>(R.id.weChat_login).setOnClickListener(this)
        findViewById<TextView>(R.id.privacyPolicyLogin).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.backBtn -> {
                finish()
            }
            R.id.qq_login -> {

                findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE

                ShareManager.authorize(this, SHARE_MEDIA.QQ, object : ShareManager.ShareListener {
                    override fun onSuccess(data: MutableMap<String, String>) {
                        // The tag passed here, "QQ" or "WX", is sent to the presenter as the
                        // account's platform, and the spinner stays visible until the presenter
                        // reports back.
                        createUserByAuthData("QQ", data)
                    }

                    override fun onError(code: Int, message: String) {
                        toast(R.string.authFail)
                        findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    }

                    override fun onCancel() {
                        toast(R.string.authCancel)
                        findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    }


                })
            }
            R.id.weChat_login -> {

                findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE

                ShareManager.authorize(this, SHARE_MEDIA.WEIXIN, object : ShareManager.ShareListener {
                    override fun onSuccess(data: MutableMap<String, String>) {
                        createUserByAuthData("WX", data)
                    }

                    override fun onError(code: Int, message: String) {
                        toast(R.string.authFail)
                        findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    }

                    override fun onCancel() {
                        toast(R.string.authCancel)
                        findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    }

                })
            }
            R.id.privacyPolicyLogin -> {
                // Opens the user agreement dialog without leaving the login screen.
                UserAgreementTextDialog.show(this)
            }
        }
    }

    /**
     * A missing profile key becomes an empty string, and a missing age becomes 0. For example,
     * {uid=42, gender=男, age=20} gives uid "42", an empty name, icon, email and mobile, gender "1"
     * and age "20". An age value that is not a number makes Integer.valueOf throw.
     */
    fun createUserByAuthData(platform: String, info: MutableMap<String, String>) {

        var uid = if (info.containsKey("uid")) info["uid"] else ""
        var nickName = if (info.containsKey("name")) info["name"] else ""
        var iconUrl = if (info.containsKey("iconurl")) info["iconurl"] else ""
        var email = if (info.containsKey("email")) info["email"] else ""
        var mobile = if (info.containsKey("mobile")) info["mobile"] else ""
        // "男" (male) maps to 1, anything else to 0
        var gender = if (info.containsKey("gender") && info["gender"].equals("男")) 1 else 0
        var age = if (info.containsKey("age")) Integer.valueOf(info["age"]) else 0
        this.presenter.createUserAccount(uid!!, platform, nickName!!, iconUrl!!, email!!, mobile!!, gender.toString(), age.toString())
    }

    override fun createUserAccountStart() {
        findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
    }

    /**
     * Saves the returned user in AppSettings before finish() so the signed-in state outlives this
     * screen.
     */
    override fun createUserAccountSuccess(userData: UserData) {
        findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
        AppSettings.setUserData(userData)
        this.finish()
    }

    /**
     * Only hides the spinner, so status and msg are not shown to the user.
     */
    override fun createUserAccountFail(status: String, msg: String) {
        findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
    }

}
