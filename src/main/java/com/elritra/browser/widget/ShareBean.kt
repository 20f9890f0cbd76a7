package com.elritra.browser.widget

import android.graphics.Bitmap

/**
 * 分享的内容
 */
class ShareBean(val title: String, val content: String, val shareUrl: String, val thumb: Bitmap?)
