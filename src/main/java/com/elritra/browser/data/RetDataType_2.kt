package com.elritra.browser.data

/**
 * 返回格式二：error 为 0 时成功，results 为数据
 */
data class RetDataType_2(val error: Int, val status: String, val results: String)
