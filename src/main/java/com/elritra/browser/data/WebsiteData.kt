/*
 * Holds websites grouped by category, plus a single moreLink string.
 */
package com.elritra.browser.data

import com.elritra.browser.db.bean.WebsiteCategoryBean

data class WebsiteData(val categoryList: List<WebsiteCategoryBean>, val moreLink: String)
