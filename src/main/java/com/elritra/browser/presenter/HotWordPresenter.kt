/*
 * Loads hot words for a code through ApiClient and reports the outcome to an optional view. The
 * view first hears that loading started. The CommonObserver callback then parses the raw JSON into
 * HotWordBean objects and hands over the whole list on success. A JSON error or a transport
 * failure both end in the view's fail callback. With no view the request still runs and its result
 * is dropped.
 */
package com.elritra.browser.presenter

import com.elritra.browser.api.ApiClient
import com.elritra.browser.db.bean.HotWordBean
import com.elritra.browser.net.CommonObserver
import org.json.JSONException
import org.json.JSONObject

class HotWordPresenter(private val mView: HotWordContract.View? = null)
    :HotWordContract.Presenter{
    /**
     * Parses the "hot" object of the response; each key is the word's id.
     */
    override fun getHotWord(code: String) {
        mView.also { it?.getHotWordStart() }
        ApiClient().getHotWord(code, object :CommonObserver(){
            override fun onSuccess(retString: String) {
                val dataList = ArrayList<HotWordBean>()
                try {
                    val jsonObject = JSONObject(retString)
                    val hot = jsonObject.getJSONObject("hot")
                    val keyIterator = hot.keys()
                    while (keyIterator.hasNext()){
                        val key = keyIterator.next()
                        val hotJsonObject = hot.getJSONObject(key)

                        val hotBean = HotWordBean()
                        hotBean.id = key.toLong()
                        hotBean.url = hotJsonObject.getString("url")
                        hotBean.word = hotJsonObject.getString("word")
                        dataList.add(hotBean)
                    }
                    mView.also { it?.getHotWordSuccess(dataList) }
                }catch (e:JSONException){
                    e.printStackTrace()
                    // A missing "url" or "word", or an entry that is not an object, lands here, so
                    // no partial list is delivered and the view gets status "-404" instead.
                    mView.also { it?.getHotWordFail("-404","json exception") }
                }
            }

            override fun onFailure(status: String, msg: String) {
                mView.also { it?.getHotWordFail(status,msg) }
            }
        })
    }
}
