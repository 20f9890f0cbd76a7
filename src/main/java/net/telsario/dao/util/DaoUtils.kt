package net.telsario.dao.util

import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.query.QueryBuilder

object DaoUtils {
    fun <T> save(dao: AbstractDao<T, *>, entity: T) = dao.save(entity)

    fun <T> query(dao: AbstractDao<T, *>): QueryBuilder<T> = dao.queryBuilder()
}
