package com.elritra.browser.activity.base

import android.Manifest
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Description: Activity基类，运行时权限申请与结果回调
 */
open class BaseActivity : AppCompatActivity() {

    private var mPermissionCallback: ((Boolean) -> Unit)? = null

    /**
     * 申请尚未授予的权限，全部授予时回调 true
     */
    fun requestPermissions(permissions: Array<String>, onRuntimePermissionCallback: (Boolean) -> Unit) {
        val denied = permissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (denied.isEmpty()) {
            onRuntimePermissionCallback(true)
            return
        }
        mPermissionCallback = onRuntimePermissionCallback
        ActivityCompat.requestPermissions(this, denied.toTypedArray(), REQ_RUNTIME_PERMISSION)
    }

    fun requestPermission(permissions: Array<String>, callback: (Boolean) -> Unit) = requestPermissions(permissions, callback)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_RUNTIME_PERMISSION) {
            val callback = mPermissionCallback
            mPermissionCallback = null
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
