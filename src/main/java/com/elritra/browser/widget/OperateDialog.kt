/*
 * A single-button dialog whose cancelability and optional message come from the constructor and
 * are applied in onCreate. Tapping the button passes the dialog to BtnClickCallback, and the
 * dialog does not dismiss itself.
 */
package com.elritra.browser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.elritra.browser.R
import kotlinx.android.synthetic.main.dialog_operate.*

/**
 * 操作通用对话框
 */
class OperateDialog(context: Activity, private val cancelAble: Boolean = false, private val msgStr: String? = null) : Dialog(context, R.style.commonDialog) {

    private var callback: BtnClickCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_operate)
        window.setWindowAnimations(R.style.dialogAnim)
        setCancelAble(cancelAble)
        msgStr?.run { setMessageText(this) }
        button.setOnClickListener {
            callback?.onBtnClick(this)
        }
    }

    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    // The views exist only after setContentView in onCreate, so call this and setMessageText after
    // show.
    fun setBtnText(text: String) {
        button.text = text
    }

    fun setMessageText(text: String) {
        message.text = text
    }

    fun setCancelAble(cancelAble: Boolean) {
        setCancelable(cancelAble)
    }

    interface BtnClickCallback {
        fun onBtnClick(dialog: Dialog)
    }
}
