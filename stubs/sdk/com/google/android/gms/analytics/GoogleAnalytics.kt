// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics: GoogleAnalytics, Tracker,
// HitBuilders). The artifact is a served name, but its implementation AAR (the one holding these classes) is not
// served on this machine's registry. Nothing leaves the device: a hit sent goes nowhere.
package com.google.android.gms.analytics

import android.content.Context

class GoogleAnalytics private constructor() {

    fun newTracker(trackingId: String): Tracker = Tracker(trackingId)

    companion object {
        private val instance = GoogleAnalytics()

        @JvmStatic
        fun getInstance(context: Context): GoogleAnalytics = instance
    }
}

class Tracker internal constructor(trackingId: String) {
    fun send(params: Map<String, String>) {
    }
}

class HitBuilders {
    class EventBuilder {
        private val params = hashMapOf("&t" to "event")

        fun setCategory(category: String?) = apply { category?.let { params["&ec"] = it } }
        fun setAction(action: String?) = apply { action?.let { params["&ea"] = it } }
        fun setLabel(label: String?) = apply { label?.let { params["&el"] = it } }
        fun build(): Map<String, String> = HashMap(params)
    }
}
