// Stand-in for Umeng's common SDK initialisation (com.umeng.commonsdk.UMConfigure), which no registry serves:
// records that the SDK was initialised and with which channel.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    @JvmStatic
    var isInit = false
        private set

    @JvmStatic
    var channel: String? = null
        private set

    @JvmStatic
    fun init(context: Context, appkey: String?, channel: String?, deviceType: Int, pushSecret: String?) {
        this.channel = channel
        isInit = true
    }
}
