/*
 * Fetches search suggestions for a keyword through ApiClient as a raw string, strips a callback
 * wrapper and reads the "s" array into strings for the view. The view hears the start first, then
 * success or failure.
 */
package com.elritra.browser.presenter

import com.elritra.browser.api.ApiClient
import com.elritra.browser.net.CommonObserver
import org.json.JSONException
import org.json.JSONObject

class SearchSuggestionPresenter(private val mView: SearchSuggestionContract.View? = null) :
    SearchSuggestionContract.Presenter {

    override fun getSearchSuggestion(keyword: String) {
        mView?.getSearchSuggestionStart()
        ApiClient().getSearchSuggestion(keyword, object : CommonObserver(CommonObserver.DT_STRING) {
            override fun onSuccess(retString: String) {
                var json = retString

                // Strip the JSONP callback wrapper, if present
                try {
                    // Keeps the text between the first "(" and the last ");", so cb({"s":["a"]});
                    // becomes {"s":["a"]}; without ");" the end index is -1, substring throws and
                    // the text stays unchanged.
                    json =
                        json.substring(json.indexOf("(") + 1, json.lastIndexOf(");"))
                } catch (e: StringIndexOutOfBoundsException) {
                }

                try {
                    val jsonObject = JSONObject(json)
                    val jsonArray = jsonObject.getJSONArray("s");
                    val list = 0.until(jsonArray.length()).map {
                        jsonArray.get(it) as String
                    }
                    mView?.getSearchSuggestionSuccess(list)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // Malformed JSON or a missing "s" key reports the fixed status -10000 instead
                    // of throwing.
                    mView?.getSearchSuggestionFail("-10000", "parce error")
                }
            }

            override fun onFailure(status: String, msg: String) {
                mView?.getSearchSuggestionFail(status, msg)
            }
        })
    }
}
