/*
 * Pairs a view receiving start, created-user and failure callbacks with a presenter that registers
 * an account from social-login profile fields.
 */
package com.elritra.browser.presenter

import com.elritra.browser.data.UserData

class UserContract {
    interface View {
        fun createUserAccountSuccess(userData: UserData)

        fun createUserAccountFail(status: String, msg: String)

        fun createUserAccountStart()
    }

    interface Presenter {
        /**
         * All profile values, age included, are passed as strings.
         */
        fun createUserAccount(snsId: String, snsPlatform: String, nickName:String, photo: String, email: String, mobile: String, sex: String, age: String)
    }
}
