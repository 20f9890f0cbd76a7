/*
 * Loads four script files from the app's assets lazily: each property's custom getter opens its
 * asset through the application instance, decodes it as UTF-8, keeps the text in the backing field
 * and logs it. Later reads return the cached text without touching the assets again. Setting a
 * property to null makes the next read load the file anew.
 */
package com.elritra.browser.manager

import com.elritra.browser.app.FingerApp
import com.elritra.browser.extensions.kingLog
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Holds the injected scripts; each one is read from the assets on first access and cached.
 */
object JsManager {
    var mVideoJs: String? = null
        get() {
            // The null check is the only cache test, so the asset is opened only while the backing
            // field holds no text.
            if (field == null) {
                val inputStream: InputStream = FingerApp.instance.assets.open("video.js")
                val inputStreamReader = InputStreamReader(inputStream.buffered(), Charsets.UTF_8)
                // use closes the reader, and with it the buffered asset stream, even if reading
                // throws; a failing open or read propagates to the caller and leaves the field
                // null.
                inputStreamReader.use { reader ->
                    field = reader.readText()
                    // Reading the property here goes back through the getter, but the field is
                    // already set, so it returns the cached text instead of reading the asset
                    // again.
                    kingLog("video js read finished", mVideoJs!!)
                }
            }
            return field
        }
    var mBlockAdJs: String? = null
        get() {
            if (field == null) {
                val inputStream: InputStream = FingerApp.instance.assets.open("adblock.js")
                val inputStreamReader = InputStreamReader(inputStream.buffered(), Charsets.UTF_8)
                inputStreamReader.use { reader ->
                    field = reader.readText()
                    kingLog("ad blocker js read finished", mBlockAdJs!!)
                }
            }
            return field
        }
    var mFormFinderJs: String? = null
        get() {
            if (field == null) {
                val inputStream: InputStream = FingerApp.instance.assets.open("formfinder.js")
                val inputStreamReader = InputStreamReader(inputStream.buffered(), Charsets.UTF_8)
                inputStreamReader.use { reader ->
                    field = reader.readText()
                    kingLog("form finder js read finished", mFormFinderJs!!)
                }
            }
            return field
        }
    var mFormFillJs: String? = null
        get() {
            if (field == null) {
                val inputStream: InputStream = FingerApp.instance.assets.open("formfill.js")
                val inputStreamReader = InputStreamReader(inputStream.buffered(), Charsets.UTF_8)
                inputStreamReader.use { reader ->
                    field = reader.readText()
                    kingLog("form fill js read finished", mFormFillJs!!)
                }
            }
            return field
        }
}
