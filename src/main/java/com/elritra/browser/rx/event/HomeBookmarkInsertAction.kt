package com.elritra.browser.rx.event

import com.elritra.browser.db.bean.HomeBookmarkBean

/**
 * 首页书签有新增；bean 为 null 时表示整体重新加载（云同步之后）
 */
class HomeBookmarkInsertAction(val bean: HomeBookmarkBean?)
