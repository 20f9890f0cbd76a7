/*
 * Sends a body to a URL through ApiClient and reports to an optional view: start before the
 * request, then success or failure from the observer.
 */
package com.elritra.browser.presenter

import com.elritra.browser.api.ApiClient
import com.elritra.browser.net.CommonObserver
import okhttp3.RequestBody

class BrowserDataOperatePresenter(private val mView : BrowserDataOperateContract.View?) : BrowserDataOperateContract.Presenter {

    /**
     * With no view the request still runs, but nothing is notified of its outcome.
     */
    constructor() : this(null)

    override fun operateBrowserData(url : String, data : RequestBody) {

        mView?.operateBrowserDataStart()
        ApiClient().operateBrowserData(url, data, object : CommonObserver() {
            // The response text is dropped; the view only learns that the call succeeded.
            override fun onSuccess(retString : String) {
                mView?.operateBrowserDataSuccess()
            }

            override fun onFailure(status : String, msg : String) {
                mView?.operateBrowserDataFail(status, msg)
            }
        })
    }
}
