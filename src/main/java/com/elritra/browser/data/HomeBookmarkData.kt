package com.elritra.browser.data

/**
 * 服务器下发的首页书签：sl 网址，sn 名称，ln 图标
 */
data class HomeBookmarkData(val id: String?, val sl: String?, val sn: String?, val ln: String?)
