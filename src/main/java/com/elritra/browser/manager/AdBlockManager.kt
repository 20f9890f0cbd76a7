/*
 * Holds the ad black list, white list, page JS string and forbidden-page list, each read lazily
 * from AppSettings.
 */
package com.elritra.browser.manager

import com.elritra.browser.data.WebForbiddenData

/**
 * Description: 广告屏蔽
 */
object AdBlockManager {
    /**
     * 获取广告拦截列表
     */
    var mWebAdBlackList: List<String>? = null
        get() {
            // Null and empty both count as not loaded, so an empty setting makes AppSettings be
            // read again on every get, and assigning null or an empty value forces a reload on the
            // next read.
            if (field == null || field!!.isEmpty()) {
                field = AppSettings.getWebAdBlackList()
            }
            return field
        }

    /**
     * 获取广告白名单
     */
    var mWebAdWhiteList: List<String>? = null
        get() {
            if (field == null || field!!.isEmpty()) {
                field = AppSettings.getWebAdWhiteList()
            }
            return field
        }

    /**
     * 获取广告页面要屏蔽的Js
     */
    var mWebAdJsString: String? = null
        get() {
            if (field == null || field!!.isEmpty()) {
                field = AppSettings.getWebAdJsString()
            }
            return field
        }

    /**
     * 获取网页被禁止的列表
     */
    var mWebForbiddenList: List<WebForbiddenData>? = null
        get() {
            if (field == null || field!!.isEmpty()) {
                field = AppSettings.getWebForbiddenList()
            }
            return field
        }
}
