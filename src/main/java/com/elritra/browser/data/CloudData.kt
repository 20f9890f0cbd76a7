package com.elritra.browser.data

import com.elritra.browser.db.bean.BookmarkBean
import com.elritra.browser.db.bean.HomeBookmarkBean
import com.elritra.browser.db.bean.WebHistoryBean

/**
 * 云同步数据：书签、首页书签、历史记录
 */
data class CloudData(var bklst: List<BookmarkBean>?, var mbklst: List<HomeBookmarkBean>?,
                     var hrlst: List<WebHistoryBean>?)
