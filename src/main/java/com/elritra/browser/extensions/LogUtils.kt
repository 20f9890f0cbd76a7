package com.elritra.browser.extensions

import android.util.Log

/**
 * Debug messages are dropped; only kingLogE reaches Logcat.
 */
fun Any.kingLog(tag: String, message: String){
    // Debug-level logging is a no-op.
}

fun Any.kingLogE(tag: String, message: String){
    Log.e(tag,message)

}
