/*
 * A one-button notice, bottom-anchored, built from dialog_install_first. onCreate sets the
 * optional message, the back-key setting and the window size. A tap on the firstInstallKnow view
 * goes to the stored callback. The callback interface has no default behaviour, so its implementer
 * must dismiss the dialog.
 */
package com.elritra.browser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import com.elritra.browser.R
import com.elritra.browser.extensions.screenHeight
import com.elritra.browser.extensions.screenWidth

class FirstIntallDialog(
    context: Activity,
    private val cancelAble: Boolean = true,
    private val msgStr: String? = null,
    private val isShow: Int = 0
) : Dialog(context, R.style.commonDialog) {

    private var callback: BtnClickCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_install_first)
        // Touches outside never dismiss; the back key does only when the caller allows it.
        setCancelable(cancelAble)
        setCanceledOnTouchOutside(false)
        msgStr?.let { findViewById<TextView>(R.id.firstInstallMsg).text = it }
        val lp = window?.attributes
        lp?.let {
            // The width is the smaller of the two screen extension values. If they give 1080 and
            // 2340, the width is 1080 in either orientation.
            it.width=Math.min(context!!.screenWidth(), context!!.screenHeight())
        }

        // The edited attributes are assigned back to the window so that it applies the new width.
        window?.attributes=lp

        window?.setWindowAnimations(R.style.dialogAnim)
        window?.setGravity(Gravity.BOTTOM)
        findViewById<TextView>(R.id.firstInstallKnow).setOnClickListener {
            callback?.onConfirmBtnClick(this@FirstIntallDialog)
        }
    }

    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    interface BtnClickCallback {
        fun onConfirmBtnClick(dialog: Dialog)
    }
}
