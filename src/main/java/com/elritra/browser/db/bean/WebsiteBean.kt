/*
 * Holds one website's name and URL, plus an optional logo that may be null.
 */
package com.elritra.browser.db.bean

data class WebsiteBean(val webName: String = "", val webUrl: String = "", val logo: String? = null)
