// Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent), which no registry serves.
// `reportError(context, error)` is the error report; each report is recorded in `errors`.
package com.umeng.analytics

import android.content.Context

object MobclickAgent {
    /** Every error reported, in order. */
    @JvmStatic
    val errors: MutableList<String> = ArrayList()

    @JvmStatic
    fun reportError(context: Context, error: String) {
        errors.add(error)
    }
}
