/*
 * Shows the launch screen, starts the config requests and holds startup behind a one-time
 * agreement dialog before checking storage and phone-state permissions. Once permissions are
 * granted, either at once or through the explanatory dialog and the request it starts, toMain
 * waits 2.5 seconds, returns RESULT_OK and finishes. Alongside this, autoSyncCloudData builds a
 * tokened URL from the stored user and posts a JSON snapshot of local bookmarks and history.
 * bugFly sends any saved crash log to the analytics SDK. Back presses are ignored, so the splash
 * cannot be skipped.
 */
package com.elritra.browser.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import com.elritra.browser.R
import com.elritra.browser.activity.base.BaseActivity
import com.elritra.browser.app.FingerApp
import com.elritra.browser.data.CloudData
import com.elritra.browser.db.DBManager
import com.elritra.browser.db.dao.HomeBookmarkBeanDao
import com.elritra.browser.db.dao.WebHistoryBeanDao
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.manager.ConfigManager
import com.elritra.browser.presenter.CloudSyncPresenter
import com.elritra.browser.presenter.ConfigPresenter
import com.elritra.browser.extensions.checkPermissions
import com.elritra.browser.extensions.getAppVersionName
import com.elritra.browser.extensions.getEncryptedString
import com.elritra.browser.widget.FirstIntallDialog
import com.elritra.browser.widget.NewUserAgreementDialog
import okhttp3.MediaType
import okhttp3.RequestBody

class SplashActivity : BaseActivity() {
    private var userAgreementDialog: NewUserAgreementDialog? = null
    private var operationDialog: FirstIntallDialog? = null
    /**
     * reqFileAccess is passed to checkPermissions, and reqToSetting is matched in onActivityResult
     * to re-check storage access on return.
     */
    private val reqFileAccess = 0x1001
    private val reqToSetting = 0x1002
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // These three config requests go out on every launch, before and apart from the agreement
        // decision.
        configPresenter.getConfigParams()
        configPresenter.getWebAdBlocker()
        configPresenter.getWebForbidden()
        // The agreement dialog shows until "key_privacypolicy" is stored true; on that path the
        // analytics SDK, the sync and the crash-log upload start only after the user confirms.
        if (!AppSettings.readBooleanValue("key_privacypolicy", false)) {
            userAgreementDialog = NewUserAgreementDialog(this)
            userAgreementDialog?.setBtnClickCallback(object : NewUserAgreementDialog.BtnClickCallback {
                override fun onConfirmBtnClick(dialog: Dialog) {
                    // If permissions are already held, toMain only schedules the finish, so the
                    // SDK init, sync and crash upload below still run in this activity.
                    checkAndRequestPermissions(filePermissions)
                    FingerApp.instance.initUmengSdk()
                    autoSyncCloudData()
                    bugFly()
                    userAgreementDialog?.dismiss()
                }

                override fun onRefusedBtnClick() {
                    // Refusing closes every open activity, so the app does not start.
                    FingerApp.instance.finishAllActivities()
                }

                override fun onDismiss() {
                    userAgreementDialog?.dismiss()
                }
            })
            userAgreementDialog?.show()
        } else {
            // These are the same steps as the confirm path, but the SDK is initialised before the
            // permission check.
            FingerApp.instance.initUmengSdk()
            checkAndRequestPermissions(filePermissions)
            autoSyncCloudData()
            bugFly()
        }
    }


    private val configPresenter = ConfigPresenter()
    private val cloudSyncPresenter = CloudSyncPresenter()
    /**
     * The re-check in onActivityResult uses only the two storage permissions from this list.
     */
    private var filePermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)

    private fun checkAndRequestPermissions(permissions: Array<String>) {
        // checkPermissions is given reqFileAccess and false; when it reports success startup goes
        // on, and otherwise a dialog explains the need and its button starts the real request.
        if (checkPermissions(permissions, reqFileAccess, false)) {
            toMain()
        } else {
            val msgText = resources.getString(R.string.needPermissionPrompt)
            val btnText = resources.getString(R.string.nextStep)
            showOptionDialog(msgText, btnText, callbackPermission = PermissionDialogCallback(this, permissions))
        }
    }

    /**
     * Holds the activity and the permission list so the dialog button can request them, with
     * toMain as the callback that runs afterward.
     */
    private class PermissionDialogCallback constructor(private val activity: SplashActivity, private val permissions: Array<String>) : FirstIntallDialog.BtnClickCallback {
        override fun onConfirmBtnClick(dialog: Dialog) {
            activity.requestPermissions(permissions, { activity.toMain() })
            dialog.dismiss()
        }
    }

    private fun toMain() {
        // The 2.5 s delay keeps the splash visible; the empty Intent carries no data, only
        // RESULT_OK for whichever activity awaits this result.
        Handler().postDelayed({
            val intent = Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }, 2500L)
    }

    // Uploads the local bookmarks, history and home bookmarks whose sync toggle is on
    private fun autoSyncCloudData() {
        // Returns without syncing when both bookmark and history sync are off, even if
        // home-bookmark sync is on.
        if ((!AppSettings.isSyncBookmarkOn) && (!AppSettings.isSyncHistoryOn)) {
            return
        }
        val userData = AppSettings.getUserData()
        // With no stored user, nothing is sent.
        if (userData != null) {
            // Seconds since the epoch, for example 1700000000123 ms becomes 1700000000.
            val timeStamp = System.currentTimeMillis() / 1000
            // Joined as uid&platform&ts&salt and then passed through getEncryptedString; the same
            // uid, platform and ts also appear in plain form in the query string.
            val fullToken = userData.uid + "&" + userData.platform + "&" + timeStamp + "&" + "YOUR_SYNC_SALT"
            val pkgName = FingerApp.instance.packageName
            val v = FingerApp.instance.getAppVersionName()
            val id = ConfigManager.DeviceIdUtils.getDeviceId(FingerApp.instance)
            val token = fullToken.getEncryptedString()
            val cloudPath = "https://api.browser.example/browser/datasynch/index.html" + "?token=" + token + "&snsid=" + userData.uid + "&pt=" + userData.platform + "&ts=" + timeStamp + "&package=" + pkgName + "&v=" + v + "&qid=" + id
            // The !! throws if DBManager has no session yet.
            val daoSession = DBManager.getDaoSession()!!
            val cloudData = CloudData(null, null, null)
            // Each list is sent only when its sync toggle is on; a list left null is not sent.
            if (AppSettings.isSyncBookmarkOn) cloudData.bklst = daoSession.bookmarkBeanDao.loadAll()
            // Only the 100 most recent history entries, newest first by BrowseDate.
            if (AppSettings.isSyncHistoryOn) cloudData.hrlst = daoSession.webHistoryBeanDao.queryBuilder().limit(100).orderDesc(WebHistoryBeanDao.Properties.BrowseDate).build().list()
            // Home bookmarks whose From equals 1 are left out.
            if (AppSettings.isSyncHomeBookmarkOn) cloudData.mbklst = daoSession.homeBookmarkBeanDao.queryBuilder().where(HomeBookmarkBeanDao.Properties.From.notEq(1)).build().list()
            val gson = Gson()
            val json = gson.toJson(cloudData)

            val jsonBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
            cloudSyncPresenter.syncCloudData(cloudPath, jsonBody)
        }

    }

    private fun showOptionDialog(msgText: String, btnText: String, isCancelable: Boolean = false, callbackPermission: FirstIntallDialog.BtnClickCallback) {
        // The dialog is built once; later calls reuse it with its first message and cancelable
        // flag and replace only the callback.
        if (operationDialog == null) {
            operationDialog = FirstIntallDialog(this, isCancelable, msgText)
        }
        operationDialog!!.show()
        operationDialog!!.setBtnClickCallback(callbackPermission)
    }

    private fun bugFly() {
        val crashLog = AppSettings.crashLog
        // The stored log is cleared after reporting, so each crash log is sent only once.
        if (crashLog.isNotEmpty()) {
            MobclickAgent.reportError(this, crashLog)
            AppSettings.saveCrashLog("")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Coming back with reqToSetting re-runs the storage check, which either goes to toMain or
        // shows the explanatory dialog again.
        if (requestCode == reqToSetting) {
            checkAndRequestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }

    /**
     * Left empty so back does nothing while the splash is shown.
     */
    override fun onBackPressed() {
    }

}
