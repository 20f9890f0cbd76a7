/*
 * Asks the server for update information and tells an optional view whether a newer version
 * exists. The view is told checkUpdateStart first. It then hears findNewVersion, currentIsNew or
 * checkUpdateFail, depending on the transport result, whether the JSON parses, and the response
 * code.
 */
package com.elritra.browser.presenter

import com.elritra.browser.api.ApiClient
import com.elritra.browser.extensions.getDownloadUrl
import com.elritra.browser.net.CommonObserver
import org.json.JSONException
import org.json.JSONObject

class CheckUpdatePresenter(private val mView : CheckUpdateContract.View?) : CheckUpdateContract.Presenter {

    /**
     * Builds a presenter with no view, so the check runs but its results go nowhere.
     */
    constructor() : this(null) {

    }

    override fun checkUpdate() {

        mView?.checkUpdateStart()

        ApiClient().checkUpdate(object : CommonObserver(CommonObserver.DT_STRING){
            override fun onSuccess(retString : String) {
                try {
                    // Every field is read before code is checked, so any missing key throws
                    // JSONException and reports currentIsNew even when code is not 10000.
                    var json = JSONObject(retString)

                    var code = json.getString("code")

                    var data = json.getJSONObject("data")

                    var state = data.getInt("state")

                    var packageUrl = data.getString("packageUrl")

                    // The raw packageUrl from the response goes through getDownloadUrl before the
                    // view receives it.
                    packageUrl = packageUrl.getDownloadUrl()

                    var version = data.getString("version")

                    var content = data.getString("content")

                    // Only a state of 1 marks a forced update; any other value, such as 0 or 2,
                    // gives false.
                    var isForceUpdate = state == 1

                    // Only code "10000" reports a new version. Any other code is treated as
                    // already current, even when the data object is complete.
                    if (code != "10000") {
                        mView?.currentIsNew()
                    } else {
                        mView?.findNewVersion(isForceUpdate, version, packageUrl, content)
                    }

                } catch (e : JSONException) {
                    mView?.currentIsNew()
                }
            }

            override fun onFailure(status : String, msg : String) {
                // Transport failures go to checkUpdateFail, kept apart from currentIsNew for
                // bad responses.
                mView?.checkUpdateFail(status, msg)
            }
        })
    }
}
