/*
 * Declares the category request and the view callbacks for its start, a parsed NewsCategoryBean,
 * or a failure.
 */
package com.elritra.browser.presenter

import com.elritra.browser.db.bean.NewsCategoryBean

class NewsCategoryContract {
    interface Presenter {
        fun getNewsCategory()
    }

    interface View {
        fun getNewsCategoryStart()

        fun getNewsCategorySuccess(newsCategoryBean: NewsCategoryBean)

        fun getNewsCategoryFail(status: String,msg:String)
    }
}
