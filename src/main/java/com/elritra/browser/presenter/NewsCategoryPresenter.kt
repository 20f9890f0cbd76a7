/*
 * Fetches the news category list with a CommonObserver built for DT_SERVER_TYPE_1 and maps the
 * reply onto the view's three callbacks. Gson reads the JSON into NewsCategoryBean. The bean's
 * returnCode then chooses between success and a failure that carries the server's code and
 * message.
 */
package com.elritra.browser.presenter

import com.google.gson.JsonSyntaxException
import com.elritra.browser.api.ApiClient
import com.elritra.browser.db.bean.NewsCategoryBean
import com.elritra.browser.net.CommonObserver
import com.elritra.browser.net.GsonProvider

class NewsCategoryPresenter(private val mView:NewsCategoryContract.View?=null):
        NewsCategoryContract.Presenter{
    override fun getNewsCategory() {
        mView?.getNewsCategoryStart()
        ApiClient().getNewsCategory(object : CommonObserver(CommonObserver.DT_SERVER_TYPE_1){
            override fun onSuccess(retString: String) {
                try {
                    val newsCategoryBean = GsonProvider.gson?.fromJson(retString, NewsCategoryBean::class.java) as NewsCategoryBean
                    // Only 10000 counts as success; any other code, for example 20001, reaches the
                    // view as the string "20001" together with the server's msg.
                    if (newsCategoryBean.returnCode==10000){
                        mView?.getNewsCategorySuccess(newsCategoryBean)
                    }else {//服务器返回的错误状态
                        mView?.getNewsCategoryFail(newsCategoryBean.returnCode.toString(), newsCategoryBean.msg)
                    }
                } catch (e: JsonSyntaxException) {
                    mView?.getNewsCategoryFail("-404","json exception")
                }
            }

            override fun onFailure(status: String, msg: String) {
                mView?.getNewsCategoryFail(status, msg)
            }
        })
    }
}
