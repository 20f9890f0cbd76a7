/*
 * Scans QR codes from the camera preview. The camera opens once the activity is resumed and the
 * preview surface exists, and it is released in onPause. Each preview frame that arrives while no
 * decode is running is decoded with QRCodeReader on one background thread. The first decoded text
 * stops the camera and is returned with RESULT_OK under "qr_scan_result", and the activity
 * finishes.
 */
package net.telsario.zxing.activity

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.MenuItem
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.elritra.browser.R
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors

/**
 * 扫描二维码：解码相机预览帧，识别成功后以 RESULT_OK 返回 "qr_scan_result"
 */
class CaptureActivity : AppCompatActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private var camera: Camera? = null
    private var previewSize: Camera.Size? = null
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. onResume starts the camera at once
     * when it is true and otherwise waits for surfaceCreated.
     */
    private var hasSurface = false
    // 一次只解一帧，解码中到达的帧丢弃
    @Volatile private var decoding = false
    private val decodeExecutor = Executors.newSingleThreadExecutor()
    private val reader = QRCodeReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)
    }

    override fun onResume() {
        super.onResume()
        val holder = findViewById<SurfaceView>(R.id.previewView).holder
        if (hasSurface) startCamera(holder) else holder.addCallback(this)
    }

    override fun onPause() {
        stopCamera()
        // If the surface never appeared, the callback is still registered, so it is removed here;
        // onResume adds it again.
        if (!hasSurface) findViewById<SurfaceView>(R.id.previewView).holder.removeCallback(this)
        super.onPause()
    }

    override fun onDestroy() {
        decodeExecutor.shutdownNow()
        super.onDestroy()
    }

    private fun startCamera(holder: SurfaceHolder) {
        // Prevents opening the camera twice if both onResume and surfaceCreated call this.
        if (camera != null) return
        try {
            val c = Camera.open() ?: throw RuntimeException("no back camera")
            camera = c
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(0, info)
            // Example: sensor orientation 90 at ROTATION_90 (value 1) gives (90 - 90 + 360) % 360
            // = 0; at ROTATION_0 it gives 90.
            c.setDisplayOrientation((info.orientation - windowManager.defaultDisplay.rotation * 90 + 360) % 360)
            val params = c.parameters
            if (params.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                c.parameters = params
            }
            // Read after the parameters are applied; decode depends on this size.
            previewSize = c.parameters.previewSize
            c.setPreviewDisplay(holder)
            c.setPreviewCallback(this)
            c.startPreview()
        } catch (e: Exception) {
            // Any failure, including no back camera, releases the camera, shows a toast and
            // finishes without a result.
            stopCamera()
            Toast.makeText(this, R.string.cameraOpenFail, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun stopCamera() {
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    override fun onPreviewFrame(data: ByteArray?, cam: Camera?) {
        val size = previewSize ?: return
        if (data == null || decoding) return
        // Cleared only in the main-thread block below, so frames that arrive during a decode are
        // dropped.
        decoding = true
        decodeExecutor.execute {
            val text = decode(data, size.width, size.height)
            runOnUiThread {
                decoding = false
                // camera is null once onPause has stopped it, so a result arriving after that is
                // ignored.
                if (text != null && camera != null) {
                    stopCamera()
                    setResult(Activity.RESULT_OK, Intent().putExtra("qr_scan_result", text))
                    finish()
                }
            }
        }
    }

    // 预览帧为 NV21，前 width*height 字节即亮度
    private fun decode(data: ByteArray, width: Int, height: Int): String? {
        return try {
            // Example: a 1280x720 preview reads the first 921600 bytes, with no crop and no
            // mirroring.
            val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
            reader.decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: ReaderException) {
            null
        } finally {
            // The reader is reset after each attempt; a frame without a readable code returns
            // null, and scanning continues.
            reader.reset()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (!hasSurface) {
            hasSurface = true
            startCamera(holder)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        hasSurface = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Leaving through the up button sets no result, so the caller gets RESULT_CANCELED.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
