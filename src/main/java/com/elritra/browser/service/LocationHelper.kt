package com.elritra.browser.service

import com.baidu.location.LocationClient
import com.baidu.location.b_2
import com.elritra.browser.app.FingerApp

/**
 * Description: 百度定位
 */
object LocationHelper {
    private val mLocationClient by lazy { LocationClient(FingerApp.getAppContext()) }

    fun registerListener(listener: b_2) {
        mLocationClient.registerLocationListener(listener)
    }

    fun unregisterListener(listener: b_2) {
        mLocationClient.unRegisterLocationListener(listener)
    }

    fun start() {
        mLocationClient.start()
    }

    fun stop() {
        mLocationClient.stop()
    }
}
