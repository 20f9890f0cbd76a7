// Stand-in for Umeng's common SDK initialisation (com.umeng.commonsdk.UMConfigure), which no registry serves:
// nothing is sent anywhere, so there is nothing to set up.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    @JvmStatic
    fun init(context: Context, appkey: String?, channel: String?, deviceType: Int, pushSecret: String?) {
    }
}
