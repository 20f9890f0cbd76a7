// Stand-in for the Baidu location SDK (com.baidu.location: LocationClient, BDLocation and
// BDAbstractLocationListener), which no registry serves. The fix is the host's: the newest last known location of
// Android's LocationManager, delivered on the main thread after start().
package com.baidu.location

import android.content.Context
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

class BDLocation(val latitude: Double, val longitude: Double)

/** The location listener. */
abstract class BDAbstractLocationListener {
    abstract fun onReceiveLocation(location: BDLocation?)
}

class LocationClient(private val context: Context) {
    private val listeners = ArrayList<BDAbstractLocationListener>()
    private val handler = Handler(Looper.getMainLooper())

    private var isStarted = false

    fun registerLocationListener(listener: BDAbstractLocationListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun unRegisterLocationListener(listener: BDAbstractLocationListener) {
        listeners.remove(listener)
    }

    fun start() {
        isStarted = true
        val location = lastKnownLocation() ?: return
        handler.post {
            if (isStarted) listeners.toList().forEach { it.onReceiveLocation(location) }
        }
    }

    fun stop() {
        isStarted = false
    }

    private fun lastKnownLocation(): BDLocation? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }?.let { BDLocation(it.latitude, it.longitude) }
        } catch (e: SecurityException) {
            null
        }
    }
}
