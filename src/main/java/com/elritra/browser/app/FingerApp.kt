/*
 * Application class that stores itself as the global instance on creation and installs the crash
 * handler. It also tracks live activities through lifecycle callbacks so that finishAllActivities
 * can close them. The companion exposes the instance and application context, usable only after
 * onCreate has set sInstance. It also creates a single analytics Tracker lazily on the first
 * request.
 */
package com.elritra.browser.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.elritra.browser.exception.KingUnCaughtExceptionHandler
import com.elritra.browser.manager.ConfigManager
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.umeng.commonsdk.UMConfigure

/**
 * Description: Application，持有全局实例、活动栈与统计
 */
class FingerApp : Application() {

    /**
     * Activities are added on create and removed on destroy, so the list holds those not yet
     * destroyed, in creation order.
     */
    private val mActivities = mutableListOf<Activity>()

    override fun onCreate() {
        super.onCreate()
        sInstance = this
        KingUnCaughtExceptionHandler().init(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                mActivities.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                mActivities.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    // 用户同意隐私政策后才初始化友盟
    fun initUmengSdk() {
        UMConfigure.init(this, UMENG_APPKEY, ConfigManager.getChannel(this), UMConfigure.DEVICE_TYPE_PHONE, null)
    }

    fun finishAllActivities() {
        // Iterates over a copy because onActivityDestroyed removes entries from mActivities.
        mActivities.toList().forEach { it.finish() }
    }

    companion object {
        private const val UMENG_APPKEY = "YOUR_UMENG_APPKEY"
        private const val GA_TRACKING_ID = "YOUR_GA_TRACKING_ID"

        /**
         * Set in onCreate; reading instance or calling getAppContext before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var sInstance: FingerApp
        private var sTracker: Tracker? = null

        val instance: FingerApp
            get() = sInstance

        @JvmStatic
        fun getAppContext(): Context = sInstance.applicationContext

        @JvmStatic
        @Synchronized
        fun getTracker(): Tracker? {
            if (sTracker == null) {
                sTracker = GoogleAnalytics.getInstance(sInstance).newTracker(GA_TRACKING_ID)
            }
            return sTracker
        }
    }
}
