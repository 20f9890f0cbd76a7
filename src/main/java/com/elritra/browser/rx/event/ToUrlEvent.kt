package com.elritra.browser.rx.event

/**
 * 在当前窗口打开 url
 */
class ToUrlEvent(val url: String)
