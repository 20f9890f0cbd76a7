/*
 * Declares a presenter call that sends a request body to a URL, and the view's start, success and
 * failure callbacks.
 */
package com.elritra.browser.presenter

import okhttp3.RequestBody

class BrowserDataOperateContract {
    interface Presenter {
        fun operateBrowserData(url: String, data: RequestBody)
    }

    interface View {
        fun operateBrowserDataSuccess()
        fun operateBrowserDataFail(status: String, msg: String)
        fun operateBrowserDataStart()
    }
}
