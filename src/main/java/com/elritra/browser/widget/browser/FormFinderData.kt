package com.elritra.browser.widget.browser

/**
 * formfinder.js 在网页登录表单中找到的账号
 */
data class FormFinderData(val host: String, val account: String, val pwd: String)
