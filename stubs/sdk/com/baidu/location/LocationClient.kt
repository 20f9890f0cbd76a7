// Stand-in for the Baidu location SDK (com.baidu.location: LocationClient, BDLocation and the listener class the
// app names b_2), which no registry serves. The fix is the host's: the newest last known location of Android's
// LocationManager, delivered on the main thread after start().
package com.baidu.location

import android.content.Context
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

class BDLocation(private val latitude: Double, private val longitude: Double) {
    /** latitude */
    fun q(): Double = latitude

    /** longitude */
    fun r(): Double = longitude
}

/** The location listener. */
abstract class b_2 {
    abstract fun a(location: BDLocation?)
}

class LocationClient(private val context: Context) {
    private val listeners = ArrayList<b_2>()
    private val handler = Handler(Looper.getMainLooper())

    private var isStarted = false

    fun registerLocationListener(listener: b_2) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun unRegisterLocationListener(listener: b_2) {
        listeners.remove(listener)
    }

    fun start() {
        isStarted = true
        val location = lastKnownLocation() ?: return
        handler.post {
            if (isStarted) listeners.toList().forEach { it.a(location) }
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
