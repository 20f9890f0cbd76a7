/*
 * A two-button confirm/cancel dialog built from the dialog_common layout. The constructor's flags
 * are applied in onCreate: they set whether it can be cancelled and an optional first message.
 * Clicks on either button go to the callback stored by setBtnClickCallback. That callback is read
 * at click time, so it may be set before or after show(). The text setters and setCancelAble look
 * views up in the inflated layout, so they need onCreate to have run (after show()); before that
 * the lookups find nothing and the casts fail.
 */
package com.elritra.browser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.elritra.browser.R

class CommonDialog(
    context: Activity,
    private val cancelAble: Boolean = true,
    private val msgStr: String? = null
) : Dialog(context, R.style.commonDialog) {

    private var callback: BtnClickCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_common)
        window!!.setWindowAnimations(R.style.dialogAnim)
        // With dealBtn left true, passing false hides the cancel button and divider and gives
        // confirm the whole-width background; true restores the two-button look.
        setCancelAble(cancelAble)
        msgStr?.let {
            setMessageText(it)
        }
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            callback?.onConfirmBtnClick(this@CommonDialog)
        }
        findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            callback?.onCancelBtnClick(this@CommonDialog)
        }
    }

    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    fun setTitleText(text: String) {
        (findViewById<View>(R.id.title) as TextView).text = text
    }

    fun setConfirmBtnText(text: String) {
        (findViewById<View>(R.id.btn_confirm) as Button).text = text
    }

    fun setCancelBtnText(text: String) {
        (findViewById<View>(R.id.btn_cancel) as Button).text = text
    }

    fun setMessageText(text: String) {
        (findViewById<View>(R.id.message) as TextView).text = text
    }

    /**
     * Sets whether the dialog is cancelable; when [dealBtn] is true the cancel button and divider
     * follow [cancelAble], otherwise both buttons are shown.
     */
    fun setCancelAble(cancelAble: Boolean, dealBtn: Boolean = true) {
        // Controls whether the back key cancels the dialog; the button layout below is set
        // separately.
        setCancelable(cancelAble)

        if (dealBtn) {
            (findViewById<View>(R.id.btn_cancel) as Button).visibility =
                if (cancelAble) View.VISIBLE else View.GONE
            findViewById<View>(R.id.btn_divider).visibility =
                if (cancelAble) View.VISIBLE else View.GONE
            (findViewById<View>(R.id.btn_confirm) as Button).setBackgroundResource(
                if (cancelAble) R.drawable.dialog_commen_right_btn_bg else R.drawable.dialog_commen_whole_btn_bg
            )
        } else {
            (findViewById<View>(R.id.btn_cancel) as Button).visibility = View.VISIBLE
            // When dealBtn is false, both buttons and the divider are forced visible, whatever
            // cancelAble is.
            findViewById<View>(R.id.btn_divider).visibility = View.VISIBLE
            (findViewById<View>(R.id.btn_confirm) as Button).visibility = View.VISIBLE

            (findViewById<View>(R.id.btn_confirm) as Button).setBackgroundResource(R.drawable.dialog_commen_right_btn_bg)

            (findViewById<View>(R.id.btn_cancel) as Button).setBackgroundResource(R.drawable.dialog_commen_left_btn_bg)
        }

    }

    // KingWeb's callbacks implement only onConfirm()/onCancel(): the defaults hand on and dismiss.
    interface BtnClickCallback {
        /**
         * These defaults call onConfirm or onCancel and then dismiss. An implementer who overrides
         * onConfirmBtnClick or onCancelBtnClick takes over dismissal as well.
         */
        fun onConfirmBtnClick(dialog: Dialog) { onConfirm(); dialog.dismiss() }
        fun onCancelBtnClick(dialog: Dialog) { onCancel(); dialog.dismiss() }
        fun onConfirm() {}
        fun onCancel() {}
    }
}
