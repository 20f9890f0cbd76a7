/*
 * Fetches three kinds of remote settings and stores them through AppSettings: ad keys with an
 * analytics sampling state, ad-block black, white and script strings, and changes to a
 * forbidden-site list. Each request runs on its own. JSON errors and network failures are ignored,
 * so stored values stay as they were. After storing, cached lists in AdBlockManager are cleared.
 * getWebForbidden needs mWebForbiddenList to be loaded beforehand, because its first entry
 * supplies the timestamp that is sent.
 */
package com.elritra.browser.presenter

import com.elritra.browser.api.ApiClient
import com.elritra.browser.data.WebForbiddenData
import com.elritra.browser.manager.AdBlockManager
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.net.CommonObserver
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Random

class ConfigPresenter : ConfigContract.Presenter {

    override fun getConfigParams() {
        ApiClient().getConfigParams(object : CommonObserver(CommonObserver.DT_SERVER_TYPE_3) {
            override fun onSuccess(retString: String) {
                try {
                    val retJson = JSONObject(retString)
                    // A missing "admob" or "pauseType" throws JSONException before any setter
                    // runs, so nothing is saved; the two optString fields do not throw.
                    val admobKey = retJson.getString("admob")
                    val retVideoAdKey = retJson.getInt("pauseType")
                    val baiduKey = retJson.optString("AndroidBaiduTN")
                    val umengPercent = retJson.optString("AndroidYoumeng")

                    AppSettings.setBaiduKey(baiduKey)
                    AppSettings.setAdmobKey(admobKey)
                    AppSettings.setVideoAdKey(retVideoAdKey)

                    var percent: Int
                    try {
                        // A missing or non-numeric "AndroidYoumeng" falls back to 10.
                        percent = Integer.parseInt(umengPercent)
                    } catch (e: NumberFormatException) {
                        percent = 10
                    }

                    // At 100 or more the state is forced to 1. Below that, a draw from 1 to 10 is
                    // made only while the state is still 0. For example, percent 3 gives 1 on
                    // draws 1 to 3, about 30%, and the fallback 10 gives 1 on every draw.
                    if (percent >= 100) {
                        AppSettings.umengMarkState = 1
                    } else {
                        // Once the state is 1 or -1, later replies below 100 leave it unchanged;
                        // only a value of 100 or more can turn -1 into 1.
                        if (AppSettings.umengMarkState == 0) {
                            val num = Random().nextInt(10) + 1
                            if (num <= percent) {
                                AppSettings.umengMarkState = 1
                            } else {
                                AppSettings.umengMarkState = -1
                            }
                        }
                    }
                } catch (e: JSONException) {
                }

            }

            override fun onFailure(status: String, msg: String) {
            }
        })
    }

    override fun getWebAdBlocker() {
        ApiClient().getWebAdBlocker(object : CommonObserver(CommonObserver.DT_SERVER_TYPE_1) {
            override fun onSuccess(retString: String) {
                try {
                    val retJson = JSONObject(retString)
                    // All three keys are required, and one missing key skips storing all of them.
                    val bs = retJson.getString("bs")
                    val ws = retJson.getString("ws")
                    val jc = retJson.getString("jc")
                    AppSettings.setWebAdBlackString(bs)
                    AppSettings.setWebAdWhiteString(ws)
                    AppSettings.setWebAdJsString(jc)
                    // Lists a page has already read are dropped, so the new ones apply in this run too.
                    AdBlockManager.mWebAdBlackList = null
                    AdBlockManager.mWebAdWhiteList = null
                    AdBlockManager.mWebAdJsString = null
                } catch (e: JSONException) {
                }

            }

            override fun onFailure(status: String, msg: String) {
            }
        })
    }

    override fun getWebForbidden() {
        val list = AdBlockManager.mWebForbiddenList

        // With no cached entries there is no timestamp to send, so no request is made.
        if(list==null || list.isEmpty()){
            return
        }

        // Only the first entry's timestamp goes out, as a string.
        val timestamp = list.first().timestamp

        ApiClient().getWebForbidden(timestamp.toString(),object:CommonObserver(CommonObserver.DT_SERVER_TYPE_3){
            override fun onSuccess(retString: String) {
                try {
                    val retJson = JSONObject(retString)
                    val add_update = retJson.getJSONArray("add_update")
                    val del = retJson.getJSONArray("del")
                    var jsonObject: JSONObject
                    val add_update_list = ArrayList<WebForbiddenData>()
                    // Each entry needs id, timestamp and url. One missing field throws and
                    // discards both arrays, so nothing is applied.
                    for (i in 0 until add_update.length()) {
                        jsonObject = add_update.getJSONObject(i)
                        val id = jsonObject.getLong("id")
                        val timestamp = jsonObject.getLong("timestamp")
                        val url = jsonObject.getString("url")
                        val webForbiddenBean = WebForbiddenData(id, url, timestamp)
                        add_update_list.add(webForbiddenBean)
                    }

                    val del_list = ArrayList<WebForbiddenData>()
                    for (i in 0 until del.length()) {
                        jsonObject = del.getJSONObject(i)
                        val id = jsonObject.getLong("id")
                        val timestamp = jsonObject.getLong("timestamp")
                        val url = jsonObject.getString("url")
                        val webForbiddenBean = WebForbiddenData(id, url, timestamp)
                        del_list.add(webForbiddenBean)
                    }

                    // Added or updated entries and deleted entries are passed together in one
                    // call.
                    AppSettings.updateWebForbidden(add_update_list,del_list)
                    AdBlockManager.mWebForbiddenList = null // the list read above for its timestamp is read again
                } catch (e: JSONException) {
                    // Unlike the other handlers here, a JSON error in this one prints its stack
                    // trace.
                    e.printStackTrace()
                }

            }

            override fun onFailure(status: String, msg: String) {
            }

        })
    }
}
