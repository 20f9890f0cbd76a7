/*
 * Reads the APK channel through WalleChannelReader, falling back to a fixed default when it
 * returns null, and returns the device id from the getImei extension.
 */
package com.elritra.browser.manager

import android.content.Context
import com.elritra.browser.extensions.getImei
import com.meituan.android.walle.WalleChannelReader

/**
 * Description: 渠道管理
 */
object ConfigManager {

    fun getChannel(context: Context): String {
        return WalleChannelReader.getChannel(context) ?: "m360"
    }

    object DeviceIdUtils {
        fun getDeviceId(context: Context): String = context.getImei()
    }
}
