/*
 * Pairs a view that gets start, success-with-list and failure callbacks with a presenter whose one
 * call starts the home-bookmark fetch.
 */
package com.elritra.browser.presenter

import com.elritra.browser.data.HomeBookmarkData

class HomeBookmarkContract {

    interface View{
        fun getHomeBookmarkStart()
        fun getHomeBookmarkSuccess(dataList: List<HomeBookmarkData>)
        fun getHomeBookmarkFail(status: String, msg: String)
    }

    interface Presenter{
        fun getHomeBookmark()
    }
}
