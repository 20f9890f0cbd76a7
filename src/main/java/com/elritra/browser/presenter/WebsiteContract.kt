/*
 * Declares the website contract: a fetch with no arguments, and callbacks for start, WebsiteData
 * success and failure.
 */
package com.elritra.browser.presenter

import com.elritra.browser.data.WebsiteData

class WebsiteContract {
    interface Presenter {
        fun getWebsite()
    }

    interface View {
        fun getWebsiteSuccess(websiteData: WebsiteData)
        fun getWebsiteFail(status : String, msg : String)
        fun getWebsiteStart()
    }
}
