/*
 * Runs the app's first launch once under Robolectric on a 360dp by 1100dp xhdpi screen, with
 * native graphics so drawing gives real pixels. The browser asks for a splash screen for a result.
 * The test builds that splash from the captured intent, taps through its two dialog buttons,
 * grants the permissions it requests and hands its result back to the browser. It then polls until
 * the home's lists, categories, news pager and weather have content, draws the window to a PNG and
 * prints what the home shows.
 */
package com.elritra.browser

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.elritra.browser.TestSupport.idle
import com.elritra.browser.TestSupport.waitUntil
import com.elritra.browser.activity.SplashActivity
import com.elritra.browser.app.FingerApp
import com.elritra.browser.widget.WebsiteCategoryItemView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start: Robolectric plays the device. Starts the stand-in server, points the app at it, launches the
 * launcher activity as a first-time user would (agreement agreed, permissions granted), then writes the home
 * screen to target/screenshots/home.png and prints what the home shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1100dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        TestSupport.serve()
        val browser = TestSupport.launchBrowser().get()

        // the splash the browser starts for its result, as the system would start it
        val splashIntent = shadowOf(browser).nextStartedActivityForResult
        // Built from the browser's own request, so its result can be delivered back with
        // receiveResult below.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, splashIntent.intent).setup().get()
        idle()
        // Each lookup takes whichever dialog is newest at that moment, so each tap goes to the
        // dialog that is on top after the step before.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAgreement).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.firstInstallKnow).performClick()
        // the system's permission prompt, answered "allow"
        val request = shadowOf(splash).lastRequestedPermission
        // The grant is first recorded on the application; then the callback is called by hand with
        // PERMISSION_GRANTED for every requested permission, one entry per name.
        shadowOf(FingerApp.instance).grantPermissions(*request.requestedPermissions)
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Advances the main looper clock 2.5 seconds so the splash's delayed work has run before
        // its result code is read.
        idle(2500)
        shadowOf(browser).receiveResult(splashIntent.intent, shadowOf(splash).resultCode, shadowOf(splash).resultIntent)

        val home = browser.findViewById<View>(R.id.homeRootView)
        // Returns 0 while a list has no adapter yet, so polling continues instead of throwing.
        fun count(id: Int) = home.findViewById<RecyclerView>(id).adapter?.itemCount ?: 0
        val categories = home.findViewById<ViewGroup>(R.id.websiteList)
        val news = home.findViewById<ViewPager>(R.id.viewPager)
        // All six conditions must hold at once; waitUntil gives up after 1000 rounds of idle and a
        // 10 ms sleep.
        waitUntil("the home's data") {
            count(R.id.sectionList) > 0 && count(R.id.hotWordList) > 0 && count(R.id.recommendWebsiteList) > 0 &&
                categories.childCount > 0 && (news.adapter?.count ?: 0) > 0 &&
                home.findViewById<TextView>(R.id.weather).text.isNotEmpty()
        }
        idle(1000)

        val root = browser.window.decorView
        // The decor view is laid out at the configured size: 360dp by 1100dp at xhdpi's factor of
        // 2 gives a 720 by 2200 pixel bitmap.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val png = File("target/screenshots/home.png").apply { parentFile.mkdirs() }
        // PNG is lossless, so the quality value of 100 has no effect; use closes the stream.
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // True only if the splash finished with RESULT_OK.
        println("Splash finished: " + (shadowOf(splash).resultCode == Activity.RESULT_OK))
        println("Weather: " + home.findViewById<TextView>(R.id.weather).text.toString().replace('\n', ' '))
        println("Sections: " + count(R.id.sectionList))
        println("Hot words: " + count(R.id.hotWordList))
        println("Recommended sites: " + count(R.id.recommendWebsiteList))
        println("Site categories: " + (0 until categories.childCount).map { (categories.getChildAt(it) as WebsiteCategoryItemView).categoryName() })
        println("News tabs: " + (0 until news.adapter!!.count).map { news.adapter!!.getPageTitle(it) })
        println("Screenshot: " + png.absolutePath)
    }

    /** The category's own row shows "[ name ]" first. */
    private fun WebsiteCategoryItemView.categoryName(): CharSequence {
        var v: View = this
        // Follows first children down to the first TextView, which holds the category name.
        while (v !is TextView) v = (v as ViewGroup).getChildAt(0)
        return v.text
    }
}
