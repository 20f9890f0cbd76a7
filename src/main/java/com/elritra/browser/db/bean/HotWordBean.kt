package com.elritra.browser.db.bean

/**
 * 首页热词
 */
data class HotWordBean(var id: Long = 0, var url: String = "", var word: String = "")
