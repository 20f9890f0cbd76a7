/*
 * Builds a bottom context menu for a link and/or image on a web page. onCreate makes the window as
 * wide as the shorter screen side and makes the dialog the click listener for every id in
 * mItemActions and for cancel. onClick turns the tapped view's id into an action string for
 * WebMenuClickCallback and then dismisses, whichever view was tapped. showDialog shows the dialog
 * and then shows or hides the link and picture groups according to which URLs are non-empty.
 */
package com.elritra.browser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View

import com.elritra.browser.R
import com.elritra.browser.extensions.screenHeight
import com.elritra.browser.extensions.screenWidth

import kotlinx.android.synthetic.main.dialog_web_menu.*

class WebMenuDialog(context: Activity) : Dialog(context, R.style.commonDialog),View.OnClickListener {

    private var mWebMenuClickCallback: WebMenuClickCallback? = null

    // Each item and the action it hands to the callback.
    private val mItemActions = mapOf(
            R.id.openInMobile to ACTION_OPEN_IN_MOBILE, R.id.openInBack to ACTION_OPEN_IN_BACKGROUND,
            R.id.openInIncognito to ACTION_OPEN_IN_INCOGNITO, R.id.openInExternal to ACTION_OPEN_IN_EXTERNAL,
            R.id.shareLink to ACTION_SHARE_LINK, R.id.downloadLink to ACTION_DOWNLOAD_LINK,
            R.id.copyLink to ACTION_COPY_LINK, R.id.saveImage to ACTION_DOWNLOAD_PIC,
            R.id.sharePic to ACTION_SHARE_PIC, R.id.searchPic to ACTION_SEARCH_PIC,
            R.id.scanQrCode to ACTION_SCAN_QRCODE, R.id.copyPic to ACTION_COPY_PIC
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_web_menu)
        window?.let {
            it.setWindowAnimations(R.style.dialogAnim)
            it.setGravity(Gravity.BOTTOM)
            val params = it.attributes
            //竖屏或者横屏，宽度取屏幕宽高中的较小值
            val screenWidth = context.screenWidth()
            val screenHeight = context.screenHeight()
            // On a 1080×1920 screen the width is 1080 in portrait, and in landscape (1920×1080) it
            // is also 1080.
            params.width = Math.min(screenWidth, screenHeight)
            it.attributes = params
        }

        // Each id in the map must exist in dialog_web_menu, or setOnClickListener is called on a
        // null view.
        mItemActions.keys.forEach { findViewById<View>(it).setOnClickListener(this) }
        cancel.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The callback fires before dismiss. Cancel's id is not in the map, so it only closes the
        // menu.
        mItemActions[v!!.id]?.let { mWebMenuClickCallback?.onClick(it) }
        dismiss()
    }

    // The link items show for a url, the image items for an imageUrl.
    fun showDialog(url:String?,imageUrl:String?){
        // Shown before the visibility changes so that onCreate has already inflated linkBox,
        // picBox and saveImageLine.
        super.show()
        linkBox.visibility = if (url == null || url.isEmpty()) View.GONE else View.VISIBLE
        // A null or empty image URL hides the image items and their divider line together.
        picBox.visibility = if (imageUrl == null || imageUrl.isEmpty()) View.GONE else View.VISIBLE
        // The divider shows only when both groups are visible. A link plus an image shows it, and
        // an image alone hides it.
        saveImageLine.visibility = if (imageUrl == null || imageUrl.isEmpty() || linkBox.visibility == View.GONE) View.GONE else View.VISIBLE
    }

    fun setWebMenuClickCallback(callback: WebMenuClickCallback) {
        mWebMenuClickCallback = callback
    }

    interface WebMenuClickCallback {

        /**
         * Receives one of the ACTION_ strings from the companion object.
         */
        fun onClick(action: String?)

    }

    companion object {
        const val ACTION_OPEN_IN_MOBILE = "openInMobile"
        const val ACTION_OPEN_IN_EXTERNAL = "openInExternal"
        const val ACTION_OPEN_IN_BACKGROUND = "openInBackground"
        const val ACTION_OPEN_IN_INCOGNITO = "openInIncognito"
        const val ACTION_SHARE_PIC = "sharePic"
        const val ACTION_SHARE_LINK = "shareLink"
        const val ACTION_DOWNLOAD_LINK = "downloadLink"
        const val ACTION_DOWNLOAD_PIC = "downloadPic"
        const val ACTION_SEARCH_PIC = "searchPic"
        const val ACTION_SCAN_QRCODE = "scanQrCode"
        const val ACTION_COPY_LINK = "copyLink"
        const val ACTION_COPY_PIC = "copyPic"
        // BrowserActivity leaves it empty, so no item sends it.
        const val ACTION_COPY_TEXT = "copyText"
    }

}
