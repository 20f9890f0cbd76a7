/*
 * Fetches home bookmarks through ApiClient and reports to the optional view. It calls start first,
 * then either success with the reply's csl list or failure. A reply that is not valid JSON becomes
 * status "-404" with "json exception". Network failures pass on the observer's status and message
 * unchanged.
 */
package com.elritra.browser.presenter

import com.google.gson.JsonSyntaxException
import com.elritra.browser.api.ApiClient
import com.elritra.browser.data.HomeBookmarkRetData
import com.elritra.browser.net.CommonObserver
import com.elritra.browser.net.GsonProvider

/**
 * With no view given, every callback is skipped and the fetch result goes nowhere.
 */
class HomeBookmarkPresenter(private val mView: HomeBookmarkContract.View? = null) : HomeBookmarkContract.Presenter {

    override fun getHomeBookmark() {
        mView?.getHomeBookmarkStart()
        ApiClient().getHomeBookmark(object : CommonObserver() {
            override fun onSuccess(retString: String) {
                try{
                    val retData = GsonProvider.gson?.fromJson(retString, HomeBookmarkRetData::class.java) as HomeBookmarkRetData
                    mView?.getHomeBookmarkSuccess(retData.csl)
                }catch(e: JsonSyntaxException){
                    mView?.getHomeBookmarkFail("-404", "json exception")
                }
            }

            override fun onFailure(status: String, msg: String) {
                mView?.getHomeBookmarkFail(status, msg)
            }
        })
    }
}
