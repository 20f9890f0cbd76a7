package com.elritra.browser.data

/**
 * 返回格式三：code 为 10000 时成功，data 为数据
 */
data class RetDataType_3(val code: Int, val msg: String, val data: String)
