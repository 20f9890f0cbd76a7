// Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent), which no registry serves. `b(context, error)`
// is the error report as the app calls it; each report is recorded in `errors`.
package com.umeng.analytics

import android.content.Context

object MobclickAgent {
    /** Every error reported, in order. */
    @JvmStatic
    val errors: MutableList<String> = ArrayList()

    @JvmStatic
    fun b(context: Context, error: String) {
        errors.add(error)
    }
}
