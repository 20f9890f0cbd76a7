/*
 * Base for the app's activities, doing two jobs. First, it sets the app-wide night mode from
 * AppSettings before each activity's context is attached. Second, it wraps runtime permission
 * requests so they report through a single Boolean callback. requestPermissions asks only for
 * permissions not yet granted and keeps the callback until onRequestPermissionsResult delivers the
 * answer for its request code. Only one callback is kept, so a second request made before the
 * first answer arrives replaces the first callback.
 */
package com.elritra.browser.activity.base

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.elritra.browser.manager.AppSettings

/**
 * Description: Activity基类，夜间模式，运行时权限申请与结果回调
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Callback of the permission request in progress; null when nothing is waiting.
     */
    private var mPermissionCallback: ((Boolean) -> Unit)? = null

    /**
     * 页面创建时按存储的夜间模式设置选择日间或夜间主题（已打开的页面由 AppCompat 重建）
     */
    override fun attachBaseContext(newBase: Context) {
        AppCompatDelegate.setDefaultNightMode(if (AppSettings.isNightModeOn()) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
        super.attachBaseContext(newBase)
    }

    /**
     * 申请尚未授予的权限，全部授予时回调 true
     */
    fun requestPermissions(permissions: Array<String>, onRuntimePermissionCallback: (Boolean) -> Unit) {
        // Example: with read storage already granted and write not, only write is requested, and
        // the callback's result then depends on that one answer.
        val denied = permissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (denied.isEmpty()) {
            onRuntimePermissionCallback(true)
            return
        }
        mPermissionCallback = onRuntimePermissionCallback
        ActivityCompat.requestPermissions(this, denied.toTypedArray(), REQ_RUNTIME_PERMISSION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_RUNTIME_PERMISSION) {
            val callback = mPermissionCallback
            // Cleared before invoking, so the callback runs at most once for the request it was
            // stored with.
            mPermissionCallback = null
            // An empty grantResults, which Android delivers when the request is interrupted,
            // counts as refused.
            callback?.invoke(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        }
    }

    companion object {
        private const val REQ_RUNTIME_PERMISSION = 0x2001

        @JvmStatic
        fun getStoragePermissions(): Array<String> =
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
