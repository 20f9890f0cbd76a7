/*
 * Shows the agreement text in a dialog that closes on its acknowledge button; the companion show
 * builds a new dialog on each call.
 */
package com.elritra.browser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.elritra.browser.R
import kotlinx.android.synthetic.main.dialog_user_agreement_text.*

/**
 * 用户协议全文
 */
class UserAgreementTextDialog(context: Activity) : Dialog(context, R.style.commonDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_user_agreement_text)
        window?.setWindowAnimations(R.style.dialogAnim)
        // This synthetic view reference resolves only after setContentView has set the layout.
        agreementKnow.setOnClickListener { dismiss() }
    }

    companion object {
        fun show(activity: Activity) {
            UserAgreementTextDialog(activity).show()
        }
    }
}
