/*
 * Defines the presenter call that loads hot words for a code, and the view's start, success and
 * failure callbacks.
 */
package com.elritra.browser.presenter

import com.elritra.browser.db.bean.HotWordBean

class HotWordContract {
    interface Presenter{
        fun getHotWord(code:String)
    }

    interface View{
        fun getHotWordStart()

        fun getHotWordSuccess(dataList:List<HotWordBean>)

        fun getHotWordFail(status:String,msg:String)
    }
}
