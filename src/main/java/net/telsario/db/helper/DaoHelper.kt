package net.telsario.db.helper

import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.query.QueryBuilder

object DaoHelper {
    fun <T> queryBuilder(dao: AbstractDao<T, *>): QueryBuilder<T> = dao.queryBuilder()

    fun <T> insert(dao: AbstractDao<T, *>, entity: T): Long = dao.insert(entity)

    fun <T> update(dao: AbstractDao<T, *>, entity: T) = dao.update(entity)

    fun <T> delete(dao: AbstractDao<T, *>, entity: T) = dao.delete(entity)
}
