package net.telsario.dao.util

import com.elritra.browser.db.bean.BookmarkBean
import com.elritra.browser.db.dao.BookmarkBeanDao
import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.query.QueryBuilder

object BrowserHelper {
    fun getAllBookmarks(dao: BookmarkBeanDao): List<BookmarkBean> = dao.loadAll()

    fun <T> queryBuilder(dao: AbstractDao<T, *>): QueryBuilder<T> = dao.queryBuilder()
}
