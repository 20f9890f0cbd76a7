/*
 * Sends the profile to ApiClient to create an account, notifying the view at start and on failure.
 * On success the view receives user data built locally, not parsed from the server.
 */
package com.elritra.browser.presenter

import com.elritra.browser.api.ApiClient
import com.elritra.browser.data.UserData
import com.elritra.browser.net.CommonObserver

class UserPresenter(private val mView: UserContract.View? = null):UserContract.Presenter{

    override fun createUserAccount(snsId: String, snsPlatform: String, nickName:String, photo: String, email: String, mobile: String, sex: String, age: String) {
        mView?.createUserAccountStart()
        ApiClient().createUserAccount(snsId,snsPlatform,nickName,photo,email,mobile,sex,age, object : CommonObserver(){
            override fun onSuccess(retString: String) {
                // The response body is unused; only the id, photo, nickname and platform given to
                // this call are kept, in that argument order.
                val userData = UserData(snsId, photo,nickName, snsPlatform)
                mView?.createUserAccountSuccess(userData)
            }

            override fun onFailure(status: String, msg: String) {
                mView?.createUserAccountFail(status,msg)
            }

        })
    }
}
