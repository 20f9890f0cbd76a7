package net.telsario.dao.util

import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.query.QueryBuilder

object DaoUtil {
    fun <T> createQueryBuilder(dao: AbstractDao<T, *>): QueryBuilder<T> = dao.queryBuilder()

    fun <T> insert(dao: AbstractDao<T, *>, entity: T): Long = dao.insert(entity)

    fun deleteAll(dao: AbstractDao<*, *>) = dao.deleteAll()
}
