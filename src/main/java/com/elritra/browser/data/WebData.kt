package com.elritra.browser.data

/**
 * 一个窗口的网址、标题及是否为当前窗口（用于网页挂起恢复）
 */
class WebData(var url: String?, var title: String?, var currentChecked: Boolean)
