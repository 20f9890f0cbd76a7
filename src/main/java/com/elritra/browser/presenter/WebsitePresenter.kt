/*
 * Loads website data for a view, first from the copy cached in AppSettings and then from the
 * server. The view can receive getWebsiteSuccess twice, once with cached data and once with fresh
 * data. A reply that parses replaces the cache.
 */
package com.elritra.browser.presenter

import com.google.gson.JsonSyntaxException
import com.elritra.browser.api.ApiClient
import com.elritra.browser.data.WebsiteData
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.net.CommonObserver
import com.elritra.browser.net.GsonProvider

class WebsitePresenter(private val mView : WebsiteContract.View?) : WebsiteContract.Presenter {

    constructor() : this(null)

    override fun getWebsite() {
        val data = AppSettings.cachedWebsiteData

        // Start is signalled before the cached copy is delivered, so the view sees start even when
        // data arrives at once.
        mView?.getWebsiteStart()

        // Show the cached copy first, then refresh from the server
        if (data != null) {
            mView?.getWebsiteSuccess(data)
        }

        ApiClient().getWebsite(object : CommonObserver(CommonObserver.DT_SERVER_TYPE_1) {
            override fun onSuccess(retString: String) {
                try {
                    val gson = GsonProvider.gson
                    // An empty or "null" body parses to null and is reported as a parse error.
                    val websiteData = gson?.fromJson(retString, WebsiteData::class.java) ?: throw JsonSyntaxException("null")
                    mView?.getWebsiteSuccess(websiteData)

                    // The cache is written only after a successful parse, so an unparsable reply
                    // keeps the old cache. The raw string is stored, not the parsed object.
                    AppSettings.saveWebsiteData(retString)
                } catch (e: JsonSyntaxException) {
                    // Parse failures are reported with the fixed status "-404" instead of a status
                    // from the server.
                    mView?.getWebsiteFail("-404", "json exception")
                }
            }

            override fun onFailure(status : String, msg : String) {
                mView?.getWebsiteFail(status, msg)
            }
        })
    }
}
