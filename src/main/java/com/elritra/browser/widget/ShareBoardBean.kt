package com.elritra.browser.widget

/**
 * 分享面板的一项（图标和名称）
 */
class ShareBoardBean(val drawableResId: Int, val text: String)
