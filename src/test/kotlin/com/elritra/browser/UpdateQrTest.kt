/*
 * Checks the update offer, the download of a newer APK and QR scanning, all against a stub server
 * that serves a temporary copy of its data. For updates, the browser's own check shows an
 * UpdateDialog. Confirming it starts DownloadService, which the test builds by hand, and the APK
 * handed to the installer is compared byte for byte with the served file. The branch test rewrites
 * update.json in that copy between checks and wraps the browser as CheckUpdateContract.View to
 * record which answer came. For QR, ZXing draws codes that are either painted into a camera
 * preview frame for CaptureActivity or served as a page image that the long-press menu decodes.
 */
package com.elritra.browser

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.elritra.browser.TestSupport.clearDb
import com.elritra.browser.TestSupport.idle
import com.elritra.browser.TestSupport.launchBrowser
import com.elritra.browser.TestSupport.serve
import com.elritra.browser.TestSupport.waitUntil
import com.elritra.browser.activity.BrowserActivity
import com.elritra.browser.app.FingerApp
import com.elritra.browser.manager.FileManager
import com.elritra.browser.presenter.CheckUpdateContract
import com.elritra.browser.presenter.CheckUpdatePresenter
import com.elritra.browser.service.DownloadService
import com.elritra.browser.widget.ScanResultDialog
import com.elritra.browser.widget.UpdateDialog
import com.elritra.browser.widget.browser.KingWeb
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import net.telsario.zxing.activity.CaptureActivity
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubserver.StubServer
import java.io.File

/** Jobs 16 (update check) and 18 (QR codes: the scan screen, its result in the browser, a code in a page image). */
@RunWith(RobolectricTestRunner::class)
class UpdateQrTest {
    private val app = FingerApp.instance

    /**
     * JUnit 4 makes a new instance for each test method, so this runs before every test and the
     * download folder and FileProvider roots are looked up afresh.
     */
    init {
        TestSupport.freshStorage()
    }
    /**
     * Every browser launched through browser() is added here and taken down after the test.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun close() = opened.forEach { it.pause().stop().destroy() }

    private fun browser() = launchBrowser().also { opened += it }.get()

    private fun web(a: BrowserActivity): WebView = (a.findViewById<LinearLayout>(R.id.webBox).getChildAt(0) as KingWeb).browserWeb()

    /**
     * Returns the newest UpdateDialog that is still showing, or null when none is; the tests read
     * null as nothing offered.
     */
    private fun updateDialog() = ShadowDialog.getShownDialogs().filterIsInstance<UpdateDialog>().lastOrNull { it.isShowing }

    @Test
    fun newerVersionIsOfferedAndConfirmingDownloadsTheApk() {
        val data = serve(); clearDb()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        browser()
        // The offer comes after the server's answer on an io thread, so the looper is run until
        // the dialog shows.
        waitUntil("the update offer") { updateDialog()?.isShowing == true }
        val d = updateDialog()!!
        // These texts come from update.json in the served data; a non-forced offer shows its
        // cancel button.
        assertEquals("最新版本：1.2.0", d.findViewById<TextView>(R.id.newVersionNameView).text.toString())
        assertTrue(d.findViewById<TextView>(R.id.updateContentView).text.startsWith("1. 新闻频道改版"))
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.btn_cancel).visibility)

        d.findViewById<View>(R.id.btn_update).performClick()
        assertFalse(d.isShowing)
        assertEquals(app.getString(R.string.updating), ShadowToast.getTextOfLatestToast())
        // The download is requested as a service start, whose url is the server's base URL plus
        // the apk path.
        val request = shadowOf(app).nextStartedService
        assertEquals(StubServer.baseUrl + "/files/elritra.apk", request.getStringExtra("url"))
        // the system starts the service; the finished APK goes to the installer
        Robolectric.buildService(DownloadService::class.java, request).create().startCommand(0, 1)
        var install: Intent? = null
        waitUntil("the installer") {
            // Drains the started-activity queue until it is empty and keeps the first intent with
            // the APK MIME type; intents read before it are dropped from the queue.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.type == "application/vnd.android.package-archive" }
                ?.also { install = it } != null
        }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        // The installer's URI ends in the file's name, which is looked up in the app's download
        // folder.
        val apk = File(FileManager.getFingerFileDir(), install!!.data!!.lastPathSegment!!)
        assertArrayEquals(File(data, "files/elritra.apk").readBytes(), apk.readBytes())
    }

    @Test
    fun updateCheckBranches() {
        val data = serve()
        val update = File(data, "update.json")
        // This file (state 0, version 1.0.0) gives currentIsNew. State 1 below gives
        // findNewVersion with forceUpdate true, recorded as "new 2.0 true".
        update.writeText("""{"version": "1.0.0", "state": 0, "apk": "files/x.apk", "content": ""}""")
        val a = browser()
        val heard = mutableListOf<String>()
        // the browser is the view; the answers are also written down
        val view = object : CheckUpdateContract.View by a {
            override fun currentIsNew() { heard += "current"; a.currentIsNew() }
            override fun checkUpdateFail(status: String, msg: String) { heard += "fail"; a.checkUpdateFail(status, msg) }
            override fun findNewVersion(forceUpdate: Boolean, versionName: String, apkUrl: String, content: String) {
                heard += "new $versionName $forceUpdate"; a.findNewVersion(forceUpdate, versionName, apkUrl, content)
            }
        }
        // Uses a fresh presenter for each call; single() fails if more than one answer was
        // recorded by the time the first one appears.
        fun check(): String {
                heard.clear()
            CheckUpdatePresenter(view).checkUpdate()
            waitUntil("the update answer") { heard.isNotEmpty() }
            return heard.single()
        }
        // the app is current: nothing offered
        assertEquals("current", check())
        assertNull(updateDialog())
        // a forced update has no cancel and stays up on back
        update.writeText("""{"version": "2.0", "state": 1, "apk": "files/x.apk", "content": "必须更新"}""")
        assertEquals("new 2.0 true", check())
        val d = updateDialog()!!
        assertEquals(View.GONE, d.findViewById<View>(R.id.btn_cancel).visibility)
        d.onBackPressed()
        assertTrue(d.isShowing)
        // Dismissed by hand so the next check's updateDialog() does not find it still showing.
        d.dismiss()
        // the server is not reached: nothing offered
        StubServer.stop()
        try { assertEquals("fail", check()) } finally { StubServer.start(data) }
        assertNull(updateDialog())
    }

    /** A QR code of [text] as a picture. */
    private fun qr(text: String, size: Int): Array<BooleanArray> {
        // The UTF-8 hint lets non-Latin text, such as the Chinese text scanned below, be encoded.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        // BitMatrix is read as [x, y]; the result is indexed [y][x], row first.
        return Array(size) { y -> BooleanArray(size) { x -> m[x, y] } }
    }

    /** The scan screen as the browser starts it, shown [text] by the camera; answers its result. */
    private fun scan(a: BrowserActivity, text: String) {
        val box = a.findViewById<EditText>(R.id.searchInput)
        box.layout(0, 0, 600, 100)
        // x = 595 is at the right end of the 600-wide box, where the scan icon sits; in SearchTest
        // a tap at 300 opens the search screen instead.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 595f, 50f, 0)) // the scan icon
        val started = shadowOf(a).nextStartedActivityForResult
        val capture = Robolectric.buildActivity(CaptureActivity::class.java, started.intent).setup().get()
        val preview = capture.findViewById<SurfaceView>(R.id.previewView)
        // Robolectric's fake surface is not created on its own, so its registered callbacks are
        // told here that it exists.
        shadowOf(preview).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(preview.holder) }
        // Read by reflection from CaptureActivity's private camera field.
        val camera = ReflectionHelpers.getField<Camera>(capture, "camera")
        val w = camera.parameters.previewSize.width
        val h = camera.parameters.previewSize.height
        // NV21: luminance first, white, with the code drawn dark in the middle
        val frame = ByteArray(w * h * 3 / 2) { if (it < w * h) -1 else -128 }
        val code = qr(text, h / 2)
        // The code is h/2 on a side and starts at row h/4 and column w/4; with h = 480 it covers
        // rows 120 to 359. Dark modules get luminance 0.
        for (y in code.indices) for (x in code.indices) if (code[y][x]) frame[(y + h / 4) * w + x + w / 4] = 0
        shadowOf(camera).invokePreviewCallback(frame)
        // The test polls until the capture activity finishes with its result.
        waitUntil("the scan result") { capture.isFinishing }
        // Finishing the scan releases the camera.
        assertTrue(shadowOf(camera).isReleased)
        shadowOf(a).receiveResult(started.intent, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
        idle()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the page image is decoded for real
    fun scannedUrlLoadsOtherTextShowsAndPageImageDecodes() {
        val data = serve()
        // Registers one back-facing camera, id 0, so the scan screen has a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = browser()

        scan(a, "https://qr.example/page?a=1")
        // A URL result loads straight into the first tab.
        assertEquals("https://qr.example/page?a=1", shadowOf(web(a)).lastLoadedUrl)

        scan(a, "取件码 2468")
        // Text that is not a URL is shown in a ScanResultDialog instead; its confirm button copies
        // the text to the clipboard.
        val result = ShadowDialog.getLatestDialog() as ScanResultDialog
        assertEquals("取件码 2468", result.findViewById<TextView>(R.id.message).text.toString())
        result.findViewById<View>(R.id.btn_confirm).performClick()
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("取件码 2468", clip.getItemAt(0).text.toString())

        // a page image holding a code: long press, "scan the code in the image"
        val code = qr("http://qr.example/from-image", 240)
        val picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        for (y in 0 until 240) for (x in 0 until 240) picture.setPixel(x, y, if (code[y][x]) Color.BLACK else Color.WHITE)
        // Written into the served data folder, so the server hands the image out at
        // /files/poster.png.
        File(data, "files/poster.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val image = StubServer.baseUrl + "/files/poster.png"
        // An IMAGE_TYPE hit result carrying the image URL, as a long press on a page image reports
        // it.
        a.onWebLongPress("qr.example", 10f, 10f, null,
            org.robolectric.shadows.ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.scanQrCode).performClick()
        // The image is fetched from the server and decoded, and the URL inside it is loaded into
        // the tab.
        waitUntil("the decoded page") { shadowOf(web(a)).lastLoadedUrl == "http://qr.example/from-image" }
    }
}
