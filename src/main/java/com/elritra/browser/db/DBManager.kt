/*
 * Lazily opens one greenDAO database for the app and keeps a single cached session for all data
 * access. getDaoSession builds the DaoMaster through getDaoMaster on first use and reuses it
 * afterwards. setDaoSession can swap the cached session. operateBookMark uses that session to
 * toggle a bookmark by URL.
 */
package com.elritra.browser.db

import com.elritra.browser.app.FingerApp
import com.elritra.browser.db.bean.BookmarkBean
import com.elritra.browser.db.bean.WebsiteBean
import com.elritra.browser.db.dao.BookmarkBeanDao
import com.elritra.browser.db.dao.DaoMaster
import com.elritra.browser.db.dao.DaoSession
import com.elritra.browser.extensions.getUrlFaviconUrl
import org.greenrobot.greendao.query.QueryBuilder
import java.text.SimpleDateFormat
import java.util.Date

object DBManager {
    /**
     * Built on the first getDaoMaster call and then reused.
     */
    private var daoMaster: DaoMaster? = null

    private var daoSession: DaoSession? = null

    private fun getDaoMaster(): DaoMaster? {
        if (null == daoMaster) {
            val helper = DatabaseOpenHelper(FingerApp.instance, "elritraBrowser.db")
            daoMaster = DaoMaster(helper.writableDatabase)
        }
        return daoMaster
    }

    /**
     * Passing null makes the next getDaoSession call build a fresh session from the cached
     * DaoMaster.
     */
    fun setDaoSession(session: DaoSession?) {
        DBManager.daoSession = session
    }

    /**
     * 获取实体类的Dao辅助类，从而进行 增删改查 数据库操作
     */
    fun getDaoSession(): DaoSession? {
        if (null == daoSession) {
            val daoMaster = getDaoMaster()
            daoSession = daoMaster?.newSession()
        }
        return daoSession
    }

    /**
     * 开启 QueryBuilder 的 SQL 与参数日志
     */
    fun enableQueryBuilderLog() {
        QueryBuilder.LOG_SQL = true
        QueryBuilder.LOG_VALUES = true
    }

    /**
     * 网址已在书签中则删除，否则（add 为 true 时）加入书签；返回该网址现在是否在书签中
     */
    fun operateBookMark(site: WebsiteBean, faviconUrl: String?, add: Boolean): Boolean {
        val dao = getDaoSession()!!.bookmarkBeanDao
        // Matches on exact URL, so every duplicate row is removed together below.
        val saved = dao.queryBuilder().where(BookmarkBeanDao.Properties.Url.eq(site.webUrl)).list()
        if (saved.isNotEmpty()) {
            dao.deleteInTx(saved)
            return false
        }
        // Only reached when no bookmark exists, so add false changes nothing.
        if (!add) return false
        val bookmark = BookmarkBean()
        bookmark.title = site.webName
        bookmark.url = site.webUrl
        // Favicon order: the given URL, then the site logo, then one derived from the page URL.
        bookmark.faviconUrl = faviconUrl ?: site.logo ?: site.webUrl.getUrlFaviconUrl()
        bookmark.saveDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").format(Date())
        dao.insert(bookmark)
        return true
    }
}
