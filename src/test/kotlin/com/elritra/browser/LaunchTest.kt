/*
 * Launches the browser together with the splash it starts for a result, and walks through the user
 * agreement, the storage-permission prompt and the first fetch of settings, ad-block lists and
 * forbidden-URL rules. It checks that a crash log stored earlier is reported only after the user
 * agrees and only once, and that refusing the agreement closes both activities. It also checks
 * that the app's uncaught-exception handler stores the crash as JSON, schedules a restart alarm
 * and ends the process, and that the relaunch reports the log. Browser controllers are kept for
 * teardown, and dialogs are found through Robolectric's record of shown dialogs.
 */
package com.elritra.browser

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import com.elritra.browser.TestSupport.idle
import com.elritra.browser.TestSupport.waitUntil
import com.elritra.browser.activity.BrowserActivity
import com.elritra.browser.activity.SplashActivity
import com.elritra.browser.app.FingerApp
import com.elritra.browser.data.BugData
import com.elritra.browser.extensions.isForbiddenUrl
import com.elritra.browser.manager.AdBlockManager
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.net.GsonProvider
import com.elritra.browser.widget.FirstIntallDialog
import com.elritra.browser.widget.NewUserAgreementDialog
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Jobs 1 and 19: the launch with its splash, and the crash handler. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Only browser controllers are kept here; the splashes built in launch are not added.
     */
    private val browsers = mutableListOf<ActivityController<BrowserActivity>>()

    /** A browser left alive keeps its RxBus subscriptions into the next tests. */
    @After
    fun close() = browsers.forEach { it.pause().stop().destroy() }

    /** Launches the browser (from [intent]) and the splash it starts for its result, as the system would. */
    private fun launch(intent: Intent? = null): Pair<BrowserActivity, SplashActivity> {
        // setup() takes the browser through create, start, postCreate, resume and visible.
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().also { browsers += it }.get()
        // Gives the browser time to start the splash before its start intent is read.
        idle(3000)
        // Robolectric records the started activity but does not launch it, so the splash is built
        // by hand from that same intent.
        val started = shadowOf(browser).nextStartedActivityForResult
        assertEquals(SplashActivity::class.java.name, started.intent.component!!.className)
        // The splash gets the very intent the browser sent, so its result can go back to the
        // browser.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, started.intent).setup().get()
        idle()
        return browser to splash
    }

    /** The last dialog of that kind (the browser's update offer may come in between). */
    private inline fun <reified T> dialog() = ShadowDialog.getShownDialogs().last { it is T }

    @Test
    fun firstRunAgreesFetchesSettingsAndReportsTheCrashLogOnce() {
        TestSupport.serve()
        // A crash log as an earlier run would leave it.
        AppSettings.saveCrashLog("""{"crashInfo":"java.lang.IllegalStateException: boom"}""")
        // the lists a last run stored, and the shipped rules, read by a page of this run before the fetch answers
        AppSettings.setWebAdBlackString("old.example"); AppSettings.setWebAdWhiteString("old.example"); AppSettings.setWebAdJsString("old()")
        AdBlockManager.mWebAdBlackList = null; AdBlockManager.mWebAdWhiteList = null; AdBlockManager.mWebAdJsString = null
        AdBlockManager.mWebForbiddenList = null
        val read = listOf(AdBlockManager.mWebAdBlackList, AdBlockManager.mWebAdWhiteList, AdBlockManager.mWebAdJsString)
        // Errors already sent by earlier tests; later checks look only at the ones after this
        // count.
        val reported = MobclickAgent.errors.size
        val (browser, splash) = launch()
        assertEquals(reported, MobclickAgent.errors.size) // nothing is sent before the agreement

        val agreement = dialog<NewUserAgreementDialog>()
        agreement.findViewById<View>(R.id.tvAgreement).performClick()
        assertEquals(listOf("""{"crashInfo":"java.lang.IllegalStateException: boom"}"""), MobclickAgent.errors.drop(reported))
        assertEquals("", AppSettings.crashLog)
        assertTrue(AppSettings.readBooleanValue(AppSettings.KEY_PRIVACYPOLICY))
        assertFalse(agreement.isShowing)
        // the explanation first, then the system's prompt, answered "allow"
        dialog<FirstIntallDialog>().findViewById<View>(R.id.firstInstallKnow).performClick()
        val request = shadowOf(splash).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
        // The permission is granted on the app's shadow and the result is delivered by hand, since
        // Robolectric does not answer the prompt itself.
        shadowOf(FingerApp.instance).grantPermissions(*request.requestedPermissions)
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle(2500)
        // The splash finishes with RESULT_OK for the browser, which stays open.
        assertTrue(splash.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(splash).resultCode)
        assertFalse(browser.isFinishing)

        // Each of the three comes from its own request, so the wait needs a mark from each: the
        // key, the replaced script and the rule with id 103.
        waitUntil("config, ad-block lists and forbidden rules") {
            AppSettings.getBaiduKey().isNotEmpty() && AppSettings.getWebAdJsString() != "old()" &&
                AppSettings.getWebForbiddenList().any { it.id == 103L }
        }
        assertEquals("1019026a", AppSettings.getBaiduKey())
        assertEquals(1, AppSettings.getVideoAdKey())
        assertEquals(listOf("ads.example.com", "tracker.example.net", "popup.example.org", "banner.example.cn"),
            AppSettings.getWebAdBlackList())
        assertEquals(listOf("www.example.com", "news.example.com"), AppSettings.getWebAdWhiteList())
        assertTrue(AppSettings.getWebAdJsString()!!.contains(".ad-banner"))
        // the shipped rules, less the one the server deleted, plus the ones newer than the shipped timestamp
        assertEquals(listOf(1L, 3L, 101L, 102L, 103L), AppSettings.getWebForbiddenList().map { it.id })
        // in force at once
        assertEquals(listOf(listOf("old.example"), listOf("old.example"), "old()"), read)
        // After the fetch, the manager's fields equal what was just saved.
        assertEquals(listOf(AppSettings.getWebAdBlackList(), AppSettings.getWebAdWhiteList(), AppSettings.getWebAdJsString()),
            listOf(AdBlockManager.mWebAdBlackList, AdBlockManager.mWebAdWhiteList, AdBlockManager.mWebAdJsString))
        // Checked against the merged rules: one address matches a rule and the other does not.
        assertTrue("http://phishing.example".isForbiddenUrl())
        assertFalse("http://malware.test".isForbiddenUrl())

        // the next launch goes straight on, without the agreement, and reports nothing again
        val dialogs = ShadowDialog.getShownDialogs().size
        // A splash with no intent stands for a later launch; no agreement dialog should appear
        // because the flag is now saved.
        val next = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(2500)
        assertTrue(next.isFinishing)
        assertTrue(ShadowDialog.getShownDialogs().drop(dialogs).none { it is NewUserAgreementDialog })
        // Exactly one more error than before: the one sent on agreeing, and none since.
        assertEquals(reported + 1, MobclickAgent.errors.size)
    }

    @Test
    fun refusingTheAgreementClosesEveryActivity() {
        TestSupport.serve()
        val (browser, splash) = launch()
        dialog<NewUserAgreementDialog>().findViewById<View>(R.id.tvNotAgreement).performClick()
        assertTrue(splash.isFinishing)
        assertTrue(browser.isFinishing)
        // Refusing leaves the privacy flag unset, so the agreement is asked again next time.
        assertFalse(AppSettings.readBooleanValue(AppSettings.KEY_PRIVACYPOLICY))
    }

    /** Job 19, and the crash log's round trip: handler -> stored JSON -> next launch's report. */
    @Test
    fun crashStoresTheLogSchedulesARestartAndTheNextLaunchReportsIt() {
        TestSupport.serve()
        // Holds the status passed to System.exit.
        var exit: Int? = null
        // the handler ends the process: stop it there
        System.setSecurityManager(object : SecurityManager() {
            // Records the status and throws, so exit never happens; the empty checkPermission
            // allows everything else, including setting the manager back to null below.
            override fun checkExit(status: Int) { exit = status; throw SecurityException() }
            override fun checkPermission(perm: java.security.Permission?) {}
        })
        try {
            // The thread's uncaught exception goes to the default handler; join waits until the
            // handler has stored the log and scheduled the alarm.
            Thread { throw IllegalStateException("boom", RuntimeException("inner")) }.apply { start(); join() }
        } finally {
            // Put back in finally so later tests run without this manager even if the thread step
            // throws.
            System.setSecurityManager(null)
        }
        assertEquals(0, exit)
        val log = AppSettings.crashLog
        // The stored log must parse as BugData and hold both the exception and its cause.
        val bug = GsonProvider.gson!!.fromJson(log, BugData::class.java)
        assertEquals("com.elritra.browser", bug.packageName)
        assertTrue(bug.crashInfo, bug.crashInfo.contains("IllegalStateException: boom") && bug.crashInfo.contains("RuntimeException: inner"))

        val alarms = shadowOf(FingerApp.instance.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC, alarm.type)
        // RTC uses wall-clock time, so the trigger is compared with currentTimeMillis and must
        // fall within 0 to 800 ms from now.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 0..800)
        // The intent held by the alarm's PendingIntent, which must target the browser.
        val restart = shadowOf(alarm.operation).savedIntent
        assertEquals(BrowserActivity::class.java.name, restart.component!!.className)

        // the restart the alarm makes, for a user who agreed before
        AppSettings.saveBooleanValue(AppSettings.KEY_PRIVACYPOLICY, true)
        val reported = MobclickAgent.errors.size
        launch(restart)
        // The report is the stored JSON exactly as it was written.
        assertEquals(listOf(log), MobclickAgent.errors.drop(reported))
        assertEquals("", AppSettings.crashLog)
    }
}
