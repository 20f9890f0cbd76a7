package com.elritra.browser.rx.event

/**
 * 在后台新窗口打开 url
 */
class OpenInBackgroundEvent(val url: String?)
