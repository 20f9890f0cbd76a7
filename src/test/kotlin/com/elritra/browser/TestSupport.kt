package com.elritra.browser

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.elritra.browser.activity.BrowserActivity
import com.elritra.browser.app.FingerApp
import com.elritra.browser.db.DBManager
import com.elritra.browser.manager.FileManager
import androidx.core.content.FileProvider
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import stubserver.StubServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** What the tests share: the stand-in server, the main looper, the browser. */
object TestSupport {

    /** Starts the stand-in server on a copy of its data folder, points `api_server` at it and answers the copy. */
    fun serve(): File {
        val data = Files.createTempDirectory("stubdata").toFile()
        File("stubs/server/data").copyRecursively(data)
        val url = StubServer.start(data)
        FingerApp.instance.getSharedPreferences("fingerBrowser", 0).edit().putString("api_server", url).commit()
        return data
    }

    /** The database outlives a test (DBManager keeps it): each test starts from empty tables. */
    fun clearDb() = DBManager.getDaoSession()!!.allDaos.forEach { it.deleteAll() }

    /** Each test has its own storage: the download folder and FileProvider's roots are found again in it. */
    fun freshStorage() {
        FileManager.mFingerFileDir = null
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    fun idle(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        if (ms > 0) looper.idleFor(Duration.ofMillis(ms)) else looper.idle()
    }

    /** Runs the main looper until the condition holds (server answers arrive from io threads). */
    fun waitUntil(what: String, cond: () -> Boolean) {
        repeat(1000) {
            idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    fun launchBrowser(): ActivityController<BrowserActivity> =
        Robolectric.buildActivity(BrowserActivity::class.java).setup().also { idle(3000) }

    /** Lays a list out so that its rows exist. */
    fun rows(list: RecyclerView): List<View> {
        idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}
