/*
 * Holds the recommended sites as WebsiteBean entries; the list may be null.
 */
package com.elritra.browser.data

import com.elritra.browser.db.bean.WebsiteBean

data class RecommendWebsiteData(val lstWebSite: List<WebsiteBean>?)
