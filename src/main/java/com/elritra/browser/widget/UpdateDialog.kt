/*
 * Shows a new-version prompt whose confirm and cancel buttons call a caller-supplied
 * BtnClickCallback and pass the dialog itself, so the caller decides whether to dismiss it.
 * Display it through showUpdateDialog, which calls show() first so that onCreate inflates the
 * layout. It then fills in the version text and notes and applies the cancellable mode.
 */
package com.elritra.browser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView

import com.elritra.browser.R

import kotlinx.android.synthetic.main.dialog_new_version.*

class UpdateDialog(context: Activity) : Dialog(context, R.style.commonDialog) {
    private var callback: BtnClickCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_new_version)
        window?.setWindowAnimations(R.style.dialogAnim)

        // Neither button dismisses the dialog by itself, and with no callback set a tap does
        // nothing.
        btn_update.setOnClickListener { view->callback?.onConfirmBtnClick(this)}
        btn_cancel.setOnClickListener { view -> callback?.onCancelBtnClick(this)}

        val textView = findViewById<TextView>(R.id.updateContentView)
        // Lets long release notes scroll inside the TextView.
        textView.movementMethod = ScrollingMovementMethod.getInstance()
    }

    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }


    public fun showUpdateDialog(versionName: String, updateContent: String, cancelAble: Boolean){
        // Must come first: the views exist only after show() has run onCreate and setContentView.
        show()
        newVersionNameView.text = context.resources.getString(R.string.lastedVersion) + versionName
        updateContentView.text = updateContent
        setCancelAble(cancelAble)
    }

    /**
     * 设置是否可以取消更新
     */
    private fun setCancelAble(cancelAble: Boolean) {

        // When false, the back key and outside touches no longer close the dialog.
        setCancelable(cancelAble)

        btn_cancel.visibility = if (cancelAble){
            View.VISIBLE
        }else{
            View.GONE
        }
        btn_divider.visibility = if (cancelAble){
            View.VISIBLE
        }else{
            View.GONE
        }
        // With the cancel button and divider gone, the update button takes the bottom-shaped
        // background instead of the right-hand one.
        btn_update.setBackgroundResource(if (cancelAble) R.drawable.btn_right else R.drawable.btn_bottom)
    }

    interface BtnClickCallback
    {
        fun onConfirmBtnClick(dialog: Dialog)
        fun onCancelBtnClick(dialog: Dialog)
    }
}
