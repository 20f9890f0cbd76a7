/*
 * Holds one location client for the whole app, created with the application context the first time
 * any method runs. Listeners are added to and removed from that client, and start and stop control
 * it.
 */
package com.elritra.browser.service

import com.baidu.location.LocationClient
import com.baidu.location.BDAbstractLocationListener
import com.elritra.browser.app.FingerApp

/**
 * Description: 百度定位
 */
object LocationHelper {
    /**
     * The client is built lazily, so even a first call to stop creates it.
     */
    private val mLocationClient by lazy { LocationClient(FingerApp.getAppContext()) }

    fun registerListener(listener: BDAbstractLocationListener) {
        mLocationClient.registerLocationListener(listener)
    }

    fun unregisterListener(listener: BDAbstractLocationListener) {
        mLocationClient.unRegisterLocationListener(listener)
    }

    fun start() {
        mLocationClient.start()
    }

    fun stop() {
        mLocationClient.stop()
    }
}
