/*
 * Declares the cloud sync contract: the presenter sends a request body to a URL. The view gets
 * start, failure, or success with bookmark and history lists, either of which may be null.
 */
package com.elritra.browser.presenter

import com.elritra.browser.db.bean.BookmarkBean
import com.elritra.browser.db.bean.WebHistoryBean
import okhttp3.RequestBody

class CloudSyncContract {
    interface Presenter {
        fun syncCloudData(url: String, data: RequestBody)
    }

    interface View {
        fun syncCloudDataSuccess(
            bookmarkBeanList: List<BookmarkBean>?,
            webHistoryBeanList: List<WebHistoryBean>?
        )

        fun syncCloudDataFail(status: String, msg: String)
        fun syncCloudDataStart()
    }
}
