/*
 * Loads the section list for an optional view. It tells the view that loading started, shows any
 * cached list at once, then requests the server. The answer is parsed as a JSON list, and the view
 * gets the wl of its first element. A good answer is shown and then cached, so the view can get
 * success twice.
 */
package com.elritra.browser.presenter

import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.elritra.browser.api.ApiClient
import com.elritra.browser.data.SectionData
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.net.CommonObserver
import com.elritra.browser.net.GsonProvider

class SectionPresenter(private val mView: SectionContract.View? = null) : SectionContract.Presenter {

    override fun getSection() {
        // The cache is read before any view call, so the cached list follows getSectionStart
        // immediately.
        val data = AppSettings.getCachedSectionData()

        mView?.getSectionStart()

        // Show the cached copy first, then refresh from the server
        if (data != null) {
            mView?.getSectionSuccess(data)
        }

        ApiClient().getSection(object : CommonObserver(CommonObserver.DT_SERVER_TYPE_1) {
            override fun onSuccess(retString: String) {
                try {
                    val type = object : TypeToken<List<SectionData>>() {}.type
                    // An empty list, a missing wl or a null Gson all yield null and take the same
                    // failure path as malformed JSON.
                    val sectionList = GsonProvider.gson?.fromJson<List<SectionData>>(retString, type)?.firstOrNull()?.wl
                    if (sectionList == null) {
                        mView?.getSectionFail("-404", "json exception")
                        return
                    }
                    mView?.getSectionSuccess(sectionList)
                    // The raw answer is saved only after it parsed, so a malformed answer keeps
                    // the old cached copy.
                    AppSettings.saveSectionData(retString)
                } catch (e: JsonSyntaxException) {
                    mView?.getSectionFail("-404", "json exception")
                }
            }

            override fun onFailure(status: String, msg: String) {
                // A failure can come after cached data was shown, so the view should keep that
                // data.
                mView?.getSectionFail(status, msg)
            }
        })
    }
}
