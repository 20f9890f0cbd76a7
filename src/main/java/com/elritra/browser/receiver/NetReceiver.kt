/*
 * Listens for connectivity broadcasts and posts an empty NetChangeEvent to RxBus for each one,
 * ignoring any other or null intent.
 */
package com.elritra.browser.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.elritra.browser.rx.RxBus
import com.elritra.browser.rx.event.NetChangeEvent

/**
 * Description: 网络变化广播，转发为 NetChangeEvent
 */
class NetReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The event carries no network details; only the action is checked.
        if (intent?.action == ConnectivityManager.CONNECTIVITY_ACTION) {
            RxBus.postEvent(NetChangeEvent())
        }
    }
}
