/*
 * Shows scanned text in a dialog with a copy button. show(text) stores the text and then shows the
 * dialog; the confirm listener set in onCreate copies the stored text, shows a toast and closes.
 */
package com.elritra.browser.widget

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.elritra.browser.R
import com.elritra.browser.extensions.toast

/**
 * 扫码得到的不是网址时显示其文本，可复制
 */
class ScanResultDialog(context: Activity) : Dialog(context, R.style.commonDialog) {

    /**
     * Read when the copy button is pressed rather than in onCreate, so a reused dialog copies the
     * most recent text.
     */
    private var mText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_common)
        window?.setWindowAnimations(R.style.dialogAnim)
        findViewById<TextView>(R.id.title).setText(R.string.scanResult)
        // Lets the user select part of the message, besides copying all of it with the button.
        findViewById<TextView>(R.id.message).setTextIsSelectable(true)
        findViewById<Button>(R.id.btn_confirm).setText(R.string.copy)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.setPrimaryClip(ClipData.newPlainText("fingerCopyText", mText))
            context.toast(R.string.copyTextFinished)
            dismiss()
        }
        findViewById<Button>(R.id.btn_cancel).setOnClickListener { dismiss() }
    }

    fun show(text: String) {
        mText = text
        // show() first: the views exist only after onCreate
        super.show()
        findViewById<TextView>(R.id.message).text = text
    }
}
