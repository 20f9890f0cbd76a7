package com.elritra.browser.db.bean

/**
 * 首页栏目：n 名称，l 链接，i 图片代码
 */
data class SectionBean(val n: String, val l: String, val i: String)
