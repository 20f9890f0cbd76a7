package com.elritra.browser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View

import com.elritra.browser.R
import com.elritra.browser.utils.DisplayUtils

import kotlinx.android.synthetic.main.dialog_web_menu.*

class WebMenuDialog(context: Activity) : Dialog(context, R.style.commonDialog),View.OnClickListener {

    private var mWebMenuClickCallback: WebMenuClickCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_web_menu)
        window?.let {
            it.setWindowAnimations(R.style.dialogAnim)
            it.setGravity(Gravity.BOTTOM)
            val params = it.attributes
            val context = context
            //竖屏或者横屏，宽度取屏幕宽高中的较小值
            val screenWidth = DisplayUtils.getScreenWidth(context)
            val screenHeight = DisplayUtils.getScreenHeight(context)
            // The smaller side keeps the same width in both orientations, e.g. 1080x1920 gives
            // 1080 whether the device is upright or turned.
            params.width = Math.min(screenWidth, screenHeight)
            it.attributes = params
        }

        openInBack.setOnClickListener(this)
        openInNewWindow.setOnClickListener(this)
        saveImage.setOnClickListener(this)
        blockAd.setOnClickListener(this)
        cancel.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Only the five views registered in onCreate reach here; any other id falls through and
        // the dialog stays open.
        when(v!!.id){
            R.id.openInBack -> {
                mWebMenuClickCallback?.onOpenInBackgroundClick()
                dismiss()
            }
            R.id.openInNewWindow -> {
                mWebMenuClickCallback?.onOpenInNewWindowClick()
                dismiss()
            }
            R.id.saveImage -> {
                mWebMenuClickCallback?.onSaveImageClick()
                dismiss()
            }
            R.id.blockAd -> {
                mWebMenuClickCallback?.onBlockAdClick()
                dismiss()
            }
            // Cancel closes without calling back.
            R.id.cancel -> {
                dismiss()
            }
        }
    }

    // The url argument is not used; only imageUrl affects the menu.
    fun showDialog(url:String?,imageUrl:String?){
        // Show first so onCreate has inflated the layout before the views below are touched.
        super.show()
        // A null or empty image URL hides the save option and its divider line together.
        saveImage.visibility = if (imageUrl == null || imageUrl.isEmpty()) View.GONE else View.VISIBLE
        saveImageLine.visibility = if (imageUrl == null || imageUrl.isEmpty()) View.GONE else View.VISIBLE
    }

    fun setWebMenuClickCallback(callback: WebMenuClickCallback) {
        mWebMenuClickCallback = callback
    }

    interface WebMenuClickCallback {

        fun onOpenInNewWindowClick()

        fun onOpenInBackgroundClick()

        fun onSaveImageClick()

        fun onBlockAdClick()

    }

}
