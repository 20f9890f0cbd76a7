/*
 * Plain string constants from "-1" to "-6", one per failure kind named by the constant.
 */
package com.elritra.browser.constant

/**
 * 服务器返回的错误码：整个返回内容等于其中一个时即为失败（见 CommonObserver）。
 */
object ServerRetCode {
    const val RTCODE_EMPTY = "-1"
    const val RTCODE_PARAMSERROR = "-2"
    const val RTCODE_NETWORDERROR = "-3"
    const val RTCODE_SERVERBUSY = "-4"
    const val RTCODE_SERVERRESNOTFOUND = "-5"
    const val RTCODE_ERROR = "-6"
}
