/*
 * Loads the recommended websites for an optional view. It tells the view that loading started,
 * shows any cached list at once, then requests the server. The answer is parsed as a JSON list,
 * and the view gets the lstWebSite of its first element. The view may therefore get success twice:
 * once from the cache and once from the server. With no view the fetch still runs and the cache is
 * still refreshed.
 */
package com.elritra.browser.presenter

import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.elritra.browser.api.ApiClient
import com.elritra.browser.data.RecommendWebsiteData
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.net.CommonObserver
import com.elritra.browser.net.GsonProvider

class RecommendWebsitePresenter(private val mView: RecommendWebsiteContract.View? = null) : RecommendWebsiteContract.Presenter {

    override fun getRecommendSite() {
        // The cache is read before the view is notified, so a cached list arrives right after
        // getRecommendWebsiteStart.
        val data = AppSettings.getCachedRecommendWebsiteData()

        mView?.getRecommendWebsiteStart()

        // Show the cached copy first, then refresh from the server
        if (data != null) {
            mView?.getRecommendWebsiteSuccess(data)
        }

        ApiClient().getRecommendWebsite(object : CommonObserver(CommonObserver.DT_SERVER_TYPE_1) {
            override fun onSuccess(retString: String) {
                try {
                    val type = object : TypeToken<List<RecommendWebsiteData>>() {}.type
                    // An empty list, a first element without lstWebSite or a null Gson all end as
                    // null and are reported like bad JSON.
                    val websiteList = GsonProvider.gson?.fromJson<List<RecommendWebsiteData>>(retString, type)?.firstOrNull()?.lstWebSite
                    if (websiteList == null) {
                        mView?.getRecommendSiteFail("-404", "json exception")
                        return
                    }
                    mView?.getRecommendWebsiteSuccess(websiteList)
                    // The raw answer is saved only after it parsed and was shown, so a bad answer
                    // leaves the previous cache in place.
                    AppSettings.saveRecommendWebsiteData(retString)
                } catch (e: JsonSyntaxException) {
                    mView?.getRecommendSiteFail("-404", "json exception")
                }
            }

            override fun onFailure(status: String, msg: String) {
                // Server and network failures are reported after any cached list was shown, so the
                // view may hold old data and an error together.
                mView?.getRecommendSiteFail(status, msg)
            }
        })
    }
}
