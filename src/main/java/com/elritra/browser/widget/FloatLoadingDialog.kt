/*
 * A centred loading dialog whose window width is set to the value of screenWidth(). The back key
 * can cancel it. It has no callback, so whoever shows it must also dismiss it.
 */
package com.elritra.browser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import com.elritra.browser.R
import com.elritra.browser.extensions.screenWidth

class FloatLoadingDialog(context: Activity) : Dialog(context, R.style.commonDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_float_loading)
        window!!.setWindowAnimations(R.style.dialogAnim)
        window!!.setGravity(Gravity.CENTER)
        val params =window!!.attributes
        params.width=context.screenWidth()
        window!!.attributes = params
        setCancelable(true)
    }

}
