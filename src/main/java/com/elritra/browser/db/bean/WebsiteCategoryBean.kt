package com.elritra.browser.db.bean

/**
 * 网址导航的一个分类
 */
data class WebsiteCategoryBean(val categoryName: String, val categoryUrl: String, val lstWebSite: List<WebsiteBean>)
