/*
 * Requests one page of news for a category and routes the parsed reply to an optional view. The
 * arguments go unchanged to ApiClient.getNews, and Gson reads the response into NewsRetBean. Only
 * returnCode 10000 means success.
 */
package com.elritra.browser.presenter

import com.google.gson.JsonSyntaxException
import com.elritra.browser.api.ApiClient
import com.elritra.browser.db.bean.NewsRetBean
import com.elritra.browser.net.CommonObserver
import com.elritra.browser.net.GsonProvider

class NewsPresenter(private val mView: NewsContract.View?=null): NewsContract.Presenter {
    override fun getNews(category: String, startKey: String, newKey: String, index: Int, size: Int) {
        mView?.getNewsStart()
        ApiClient().getNews(category, startKey, newKey, index, size, object : CommonObserver(CommonObserver.DT_SERVER_TYPE_1){
            override fun onSuccess(retString: String) {
                try {
                    val newsRetBean = GsonProvider.gson?.fromJson(retString, NewsRetBean::class.java) as NewsRetBean
                    if (newsRetBean.returnCode==10000){
                        mView?.getNewsSuccess(newsRetBean)
                    }else {//服务器返回的错误状态
                        // Non-success codes are turned into strings so they share the fail
                        // callback with transport errors.
                        mView?.getNewsFail(newsRetBean.returnCode.toString(), newsRetBean.msg)
                    }
                } catch (e: JsonSyntaxException) {
                    // Malformed JSON is reported with the same "-404" status the hot word and
                    // category presenters use for parse errors.
                    mView?.getNewsFail("-404","json exception")
                }
            }

            override fun onFailure(status: String, msg: String) {
                mView?.getNewsFail(status, msg)
            }
        })
    }
}
