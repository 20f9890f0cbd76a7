package com.elritra.browser.db

import com.elritra.browser.app.FingerApp
import com.elritra.browser.db.dao.DaoMaster
import com.elritra.browser.db.dao.DaoSession
import org.greenrobot.greendao.query.QueryBuilder

object DBManager {
    private var daoMaster: DaoMaster? = null

    private var daoSession: DaoSession? = null


    private fun getDaoMaster(): DaoMaster? {
        if (null == daoMaster) {
            // The database file is opened once and the DaoMaster is cached.
            val helper = DatabaseOpenHelper(FingerApp.app.instance(), "elritraBrowser.db")
            daoMaster = DaoMaster(helper.writableDatabase)
        }
        return daoMaster
    }

    /**
     * Passing null makes the next getDaoSession create a fresh session from the cached DaoMaster.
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
        // These flags are global and affect every QueryBuilder.
        QueryBuilder.LOG_SQL = true
        QueryBuilder.LOG_VALUES = true
    }

}
