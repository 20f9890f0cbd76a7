package com.elritra.browser.widget.browser

/**
 * 网页通过 messageHandlers 添加的首页书签：sl 网址，sn 名称，ln 图标
 */
data class WebHomeBookmarkData(val id: String, val sl: String, val sn: String, val ln: String)
