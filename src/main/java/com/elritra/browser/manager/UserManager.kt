package com.elritra.browser.manager

import com.elritra.browser.data.UserData

/**
 * Description: 用户信息，与 AppSettings.userData 存同一份 "userInfo"
 */
object UserManager {
    fun saveUserData(data: UserData?) {
        AppSettings.setUserData(data)
    }
}
