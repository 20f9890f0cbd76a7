/*
 * Extension functions on Context, Activity, Fragment, ViewGroup and String for Android screens:
 * they launch activities, with an optional result or a shared-element transition, read system bar
 * sizes, app version and a device identifier, toggle system UI flags, check or request runtime
 * permissions, show toasts, convert units and check connectivity. None of them keeps state of its
 * own. hasNavigationBar gates getNavigationBarHeight, and screenHeight and dp2px set the position
 * and padding in toastOnTop. Every show/hide bar function goes through setFlag or clearFlag, which
 * edit the decor view's systemUiVisibility bits.
 */
package com.elritra.browser.extensions

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Pair
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.elritra.browser.R
import com.elritra.browser.manager.AppSettings

import java.nio.charset.Charset

/**
 * A requestCode of -1 means no result is wanted, so a plain startActivity is used; any other value
 * asks for a result, but only when the receiver is an Activity.
 */
inline fun <reified T : Activity> Context.goto(params: Bundle? = null, requestCode: Int = -1) {
    val intent = Intent(this, T::class.java)
    params?.let { intent.putExtras(it) }
    val isActivity = this is Activity
    // A non-Activity context has no task to start into, so FLAG_ACTIVITY_NEW_TASK is needed for
    // startActivity to succeed there.
    if (!isActivity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (requestCode == -1) startActivity(intent)
    else {
        when {
            // A non-Activity receiver cannot receive results, so it falls back to a plain start
            // and the requestCode is dropped.
            isActivity -> (this as Activity).startActivityForResult(intent, requestCode)
            else -> startActivity(intent)
        }
    }
}

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
inline fun <reified T : Activity> Activity.gotoWithTransition(params: Bundle? = null,
                                                              pairs: Array<Pair<View, String>>,
                                                              requestCode: Int = -1) {
    val intent = Intent(this, T::class.java)
    params?.let { intent.putExtras(it) }
    // These lookups return null when the window has no such background view, so each bar is added
    // only if present.
    val statusBar = findViewById<View?>(android.R.id.statusBarBackground)
    val navigationBar = findViewById<View?>(android.R.id.navigationBarBackground)
    val transitions: MutableList<Pair<View, String>> = ArrayList()
    // The bars are added as shared elements under the window's reserved transition names,
    // alongside the caller's pairs, so the bar backgrounds take part in the scene transition.
    statusBar?.run { transitions.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME)) }
    navigationBar?.run { transitions.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME)) }
    val options = ActivityOptions.makeSceneTransitionAnimation(this, *pairs, *transitions.toTypedArray())
    if (requestCode == -1) startActivity(intent, options.toBundle())
    else startActivityForResult(intent, requestCode, options.toBundle())
}


fun Context.getStatusBarHeight(): Int {
    // The height comes from the platform's own dimen resource, looked up by name in the "android"
    // package.
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return resources.getDimensionPixelSize(resourceId)
}

fun Context.getNavigationBarHeight(): Int {
    val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    // Returns 0 when the resource is missing (id 0) or when hasNavigationBar reports no bar, so a
    // device that has the dimen but hides the bar still gets 0.
    return if (resourceId > 0 && hasNavigationBar()) {
        @Suppress("DiscouragedApi")
        resources.getDimensionPixelSize(resourceId)
    } else 0
}

fun Context.hasNavigationBar(): Boolean {
    val id = resources.getIdentifier("config_showNavigationBar", "bool", "android")
    // The platform bool resource gives the default; without it the bar is assumed absent.
    var hasNav = if (id > 0) resources.getBoolean(id) else false

    // "qemu.hw.mainkeys" overrides the resource value: "1" hides the navigation bar, "0" shows it
    try {
        val systemPropertiesClass = Class.forName("android.os.SystemProperties")
        val method = systemPropertiesClass.getMethod("get", String::class.java)
        val parameter = method.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String
        if ("1" == parameter) hasNav = false
        else if ("0" == parameter) hasNav = true
    } catch (e: Exception) {
    }

    return hasNav
}

fun Context.getPackageName(): String = packageName

fun Context.getAppVersionName(): String {
    // If the package lookup fails, the stack trace is printed and the !! below then throws a
    // NullPointerException.
    var packageInfo: PackageInfo? = null
    try {
        packageInfo = packageManager.getPackageInfo(packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return packageInfo!!.versionName
}

fun Context.getAppVersionCode(): Int {
    var packageInfo: PackageInfo? = null
    try {
        packageInfo = packageManager.getPackageInfo(packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return packageInfo!!.versionCode
}

fun Context.getImei(): String {
    var imei: String
    try {
        val manager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // When the telephony service reports no device id, or access is refused with
        // SecurityException, the UUID from AppSettings is returned instead.
        imei = if (manager.deviceId == null) AppSettings.getUUID() else manager.deviceId
    } catch (e: SecurityException) {
        imei = AppSettings.getUUID()
    }
    return imei
}

fun Activity.showStatusBar() {
    // Clears only the fullscreen bit; the layout and immersive bits set by hideStatusBar stay on.
    clearFlag(View.SYSTEM_UI_FLAG_FULLSCREEN)
}

fun Activity.showNavBar() {
    clearFlag(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
}

fun Activity.hideStatusBar() {
    // LAYOUT_STABLE and LAYOUT_FULLSCREEN keep content laid out as if the bar were there;
    // IMMERSIVE_STICKY lets a swipe show the bar briefly without clearing these flags.
    setFlag(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
}

fun Activity.hideNavBar() {
    setFlag(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
}

fun Activity.setFlag(flag: Int) {
    if (Build.VERSION.SDK_INT >= 19) {
        // ORs the new bits into the existing ones, so flags set by earlier calls are kept. On SDK
        // levels below 19 both this and clearFlag do nothing.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or flag
    }
}

fun Activity.clearFlag(flag: Int) {
    if (Build.VERSION.SDK_INT >= 19) {
        // ANDs with the inverted mask, clearing only the given bits. For example,
        // clearFlag(SYSTEM_UI_FLAG_FULLSCREEN) leaves HIDE_NAVIGATION set.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and flag.inv()
    }
}

/**
 * Only checks and never requests. Returns true only when every listed permission is granted, and
 * an empty array also yields true.
 */
fun Context.checkPermissions(permissions: Array<String>): Boolean {
    val requestPermissions = mutableListOf<String>()
    for (i in permissions.indices) {
        val permission = permissions[i]
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(permission)
        }
    }
    return requestPermissions.isEmpty()
}

fun Activity.checkPermissions(permissions: Array<String>,
                              requestCode: Int,
                              requestTheSameTime: Boolean = true): Boolean {
    // Only the missing permissions are collected, so a request never re-asks for ones already
    // granted.
    val requestPermissions = mutableListOf<String>()
    for (i in permissions.indices) {
        val permission = permissions[i]
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(permission)
        }
    }
    return if (requestPermissions.isEmpty()) true else {
        // The grant result arrives later in the Activity's onRequestPermissionsResult with this
        // requestCode; this call returns false right away either way.
        if (requestTheSameTime) ActivityCompat.requestPermissions(this, requestPermissions.toTypedArray(), requestCode)
        false
    }
}

fun Fragment.checkPermissions(permissions: Array<String>,
                              requestCode: Int,
                              requestTheSameTime: Boolean = true): Boolean {
    val requestPermissions = mutableListOf<String>()
    for (i in permissions.indices) {
        val permission = permissions[i]
        // without a context the permission counts as not granted
        if (context?.let { ContextCompat.checkSelfPermission(it, permission) } != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(permission)
        }
    }
    return if (requestPermissions.isEmpty()) true else {
        // The request goes through the Fragment itself, so the result is delivered to the
        // Fragment's onRequestPermissionsResult.
        if (requestTheSameTime) requestPermissions(requestPermissions.toTypedArray(), requestCode)
        false
    }
}

fun Context.toast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}

fun Context.toast(messageResId: Int, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, this.resources.getString(messageResId), duration).show()
}

fun Context.toastOnTop(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
    // The toast gets a custom TextView as its view instead of the stock layout, styled with the
    // app's toast background and white text.
    val toast = Toast(this)
    toast.duration = duration

    val textView = TextView(this)
    textView.text = message
    textView.background = ContextCompat.getDrawable(this, R.drawable.bg_toast_common)
    textView.setTextColor(ContextCompat.getColor(this, R.color.white))
    // Padding is 10dp horizontally and 3dp vertically, converted per device density.
    textView.setPadding(this.dp2px(10.0f), this.dp2px(3.0f), this.dp2px(10.0f), this.dp2px(3.0f))

    toast.setView(textView)
    // Places the toast a fifth of the way down from the top. On a 1920 px tall screen the y offset
    // is 384 px.
    toast.setGravity(Gravity.TOP, 0, this.screenHeight() / 5)
    toast.show()
}

fun Context.toastOnTop(messageResId: Int, duration: Int = Toast.LENGTH_SHORT) {
    val toast = Toast(this)
    toast.duration = duration

    val textView = TextView(this)
    textView.text = this.resources.getString(messageResId)
    textView.background = ContextCompat.getDrawable(this, R.drawable.bg_toast_common)
    textView.setTextColor(ContextCompat.getColor(this, R.color.white))
    textView.setPadding(this.dp2px(10.0f), this.dp2px(3.0f), this.dp2px(10.0f), this.dp2px(3.0f))

    toast.setView(textView)
    toast.setGravity(Gravity.TOP, 0, this.screenHeight() / 5)
    toast.show()
}

fun Context.screenWidth(): Int {
    val displayMetrics = DisplayMetrics()
    // Reads metrics of the default display through the deprecated getMetrics; the result can leave
    // out areas taken by system bars.
    @Suppress("DEPRECATION")
    (getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay
            .getMetrics(displayMetrics)

    return displayMetrics.widthPixels
}

fun Context.screenHeight(): Int {
    val displayMetrics = DisplayMetrics()
    @Suppress("DEPRECATION")
    (getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay
            .getMetrics(displayMetrics)

    return displayMetrics.heightPixels
}


fun Context.dp2px(dpValue: Float): Int {
    val scale = resources.displayMetrics.density
    // Adding 0.5 before truncating rounds to the nearest pixel. At density 2.75, 10dp gives 27.5 +
    // 0.5 = 28.0, so 28 px.
    return (dpValue * scale + 0.5f).toInt()
}

fun Context.sp2px(spValue: Float): Int {
    // scaledDensity also includes the user's font-size setting. At 3.0, 14sp gives 42.5, so 42 px.
    val fontScale = resources.displayMetrics.scaledDensity
    return (spValue * fontScale + 0.5f).toInt()
}

fun Context.netAvailable(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetworkInfo is null when there is no default network, which is treated as unavailable.
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    return activeNetworkInfo != null && activeNetworkInfo.isAvailable
}

fun Context.wifiAvailable(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    // True only when the default network is Wi-Fi; a Wi-Fi network that is connecting also counts
    // as long as it is the active one.
    return activeNetworkInfo != null && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI
}

fun ViewGroup.screenShot(): Bitmap? {
    // measure(0, 0) passes UNSPECIFIED specs of size 0, so the measured size is what the content
    // asks for, not the size the view currently has on screen.
    this.measure(0, 0)
    if (this.measuredWidth != 0 && this.measuredHeight != 0) {
        kingLogE("do screenShot",
                "width is ${this.measuredWidth}, height is ${this.measuredHeight}")
        // ARGB_4444 uses 2 bytes per pixel, half of ARGB_8888, at the cost of lower colour depth.
        val bitmap = Bitmap.createBitmap(this.measuredWidth, this.measuredHeight, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bitmap)
        this.draw(canvas)
        return bitmap
    }
    // Returns null when either measured dimension is 0, because a bitmap cannot be created with a
    // zero size.
    return null
}

fun String?.getEncryptedString(isNews: Boolean = false): String {
    // A null receiver, or a null result from encryptStringSHA1, gives an empty string. Otherwise
    // the returned bytes are decoded as UTF-8.
    return this?.let {
        encryptStringSHA1(encodeString(it), isNews)?.let { bytes -> String(bytes, Charset.forName("UTF-8")) }
    } ?: ""
}

//網站名稱、網址等的顯示文字：null 為 ""
fun String?.toDisplayText(): String = this?.trim() ?: ""
