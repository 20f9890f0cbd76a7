/*
 * Declares the paged news request by category, keys, index and size, and the view's start, success
 * and failure callbacks.
 */
package com.elritra.browser.presenter

import com.elritra.browser.db.bean.NewsRetBean

class NewsContract {
    interface Presenter{

        fun getNews(category: String, startKey: String,newKey: String,index:Int,size:Int)
    }
    interface View{
        fun getNewsStart()

        fun getNewsSuccess(newsRetBean: NewsRetBean)

        fun getNewsFail(status:String,msg:String)
    }
}
