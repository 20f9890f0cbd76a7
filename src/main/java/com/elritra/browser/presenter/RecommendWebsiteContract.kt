/*
 * Declares the recommended-site request and the view callbacks for its start, its WebsiteBean
 * list, or a failure.
 */
package com.elritra.browser.presenter

import com.elritra.browser.db.bean.WebsiteBean

class RecommendWebsiteContract {
    interface Presenter{
        fun getRecommendSite()
    }
    interface View{
        fun getRecommendWebsiteStart()

        fun getRecommendWebsiteSuccess(websiteList:List<WebsiteBean>)

        fun getRecommendSiteFail(status:String,msg:String)
    }
}
