/*
 * Installs itself as the process-wide default uncaught exception handler and keeps the previous
 * handler. On a crash it builds a report from the package name, app version, OS release, device
 * model and full stack trace. It stores that report as JSON through AppSettings, schedules
 * BrowserActivity to reopen, and ends the process. init must run first, because uncaughtException
 * dereferences the stored context.
 */
package com.elritra.browser.exception

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.elritra.browser.activity.BrowserActivity
import com.elritra.browser.app.FingerApp
import com.elritra.browser.data.BugData
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.net.GsonProvider
import java.io.PrintWriter
import java.io.StringWriter

class KingUnCaughtExceptionHandler : Thread.UncaughtExceptionHandler {

    /**
     * Previous default handler, captured in init.
     */
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null
    private var context: Context? = null

    fun init(context: Context) {
        this.context = context
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this@KingUnCaughtExceptionHandler)
    }


    override fun uncaughtException(thread: Thread?, throwable: Throwable?) {
        // The previous handler is called only when dealException returns false; otherwise the
        // process ends.
        if (!dealException(context!!, throwable!!) && defaultHandler != null) defaultHandler!!.uncaughtException(thread, throwable)
        else System.exit(1)
    }

    private fun dealException(context: Context, ex: Throwable): Boolean {
        if (ex == null) return false
        saveCrashData(context, ex)
        reStartApp()
        return true
    }

    private fun reStartApp() {
        val am =FingerApp.instance.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(FingerApp.instance, BrowserActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // NEW_TASK is required to start an activity from the application context, and
        // FLAG_ONE_SHOT lets the restart fire only once.
        val restartIntent = PendingIntent.getActivity(FingerApp.instance, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        // 800 毫秒后重新打开 BrowserActivity
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 800, restartIntent)

        // The alarm is registered before exiting, so the system relaunches the app after this
        // process dies.
        System.exit(0)
        System.gc()
    }


    private fun saveCrashData(context: Context, ex: Throwable) {

        // Only versionName is read from the returned package info.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
        if (packageInfo != null) {
            val versionName = packageInfo.versionName
            val model = Build.MODEL
            val stringWriter = StringWriter()
            val writer = PrintWriter(stringWriter)
            ex.printStackTrace(writer)
            // Each nested cause is printed in turn, following cause links until one is null.
            var cause: Throwable? = ex.cause
            while (cause != null) {
                cause.printStackTrace(writer)
                cause = cause.cause
            }
            writer.close()

            val result = stringWriter.toString()

            val bugData = BugData(packageName = context.packageName,
                    versionName = versionName,
                    sdk = Build.VERSION.RELEASE.toString(),
                    phoneModel = model,
                    crashInfo = result)

            // The report is saved as a single JSON string built from the BugData fields.
            val jsonString = GsonProvider.gson!!.toJson(bugData)

            AppSettings.saveCrashLog(jsonString)
        }
    }


}
