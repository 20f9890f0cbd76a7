/*
 * Shows a non-cancelable agreement prompt whose text holds a tappable link that opens
 * UserAgreementTextDialog, and reports the user's choice through BtnClickCallback. Accepting also
 * stores KEY_PRIVACYPOLICY as true in AppSettings. Neither button dismisses the dialog, so closing
 * it is left to the callback.
 */
package com.elritra.browser.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.elritra.browser.R
import com.elritra.browser.manager.AppSettings
import kotlinx.android.synthetic.main.dialog_user_agreement.*

/**
 * 新用户协议对话框
 */
class NewUserAgreementDialog(private val mContext: Activity) : Dialog(mContext, R.style.commonDialog) {

    private var callback: BtnClickCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_user_agreement)
        window?.run { setWindowAnimations(R.style.dialogAnim) }
        // Back presses and outside taps cannot close it; only the callback can dismiss it.
        setCancelable(false)
        val spannable = getUserAgrementSpan(context!!)

        // Hides the background flash on the tapped link. LinkMovementMethod on the next lines is
        // what lets the ClickableSpan receive taps.
        tv_agreement.highlightColor = Color.TRANSPARENT
        tv_agreement.text = spannable //设置高亮style
        tv_agreement.movementMethod = LinkMovementMethod.getInstance()
        //同意
        tvAgreement.setOnClickListener {
            // The callback runs before the flag is saved. If no callback was set, the flag is
            // still saved.
            callback?.onConfirmBtnClick(this)
            AppSettings.saveBooleanValue(AppSettings.KEY_PRIVACYPOLICY, true)
        }
        tvNotAgreement.setOnClickListener {
            callback?.onRefusedBtnClick()
        }

        setOnDismissListener {
            callback?.onDismiss()
        }
    }

    /**
     * @param callback 自定义按钮监听器
     */
    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    interface BtnClickCallback {
        fun onConfirmBtnClick(dialog: Dialog)
        fun onRefusedBtnClick()
        fun onDismiss()
    }

    private fun getUserAgrementSpan(context: Context): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        builder.append(context.resources.getString(R.string.tv_agreement))
        //ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色
        val foregroundColorSpan = ForegroundColorSpan(ContextCompat.getColor(context, R.color.mainColor))
        // The fixed offsets 53 to 59 assume the string resource is at least 59 characters long; a
        // shorter string makes setSpan throw. EXCLUSIVE_INCLUSIVE extends the span over text
        // appended at its end.
        builder.setSpan(foregroundColorSpan, 53, 59, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        val clickableSpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Replaces the default link colour set by super with mainColor and keeps the
                // underline on.
                ds.color = ContextCompat.getColor(context, R.color.mainColor)
                ds.isUnderlineText = true
            }

            override fun onClick(textView: View) {
                UserAgreementTextDialog.show(mContext)
            }
        }
        builder.setSpan(clickableSpan, 53, 59, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        return builder
    }
}
