package com.elritra.browser.data

/**
 * 崩溃日志，以 JSON 保存，下次启动时上报
 */
data class BugData(val packageName: String, val versionName: String?, val sdk: String,
                   val phoneModel: String, val crashInfo: String)
