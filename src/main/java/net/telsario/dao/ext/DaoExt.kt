package net.telsario.dao.ext

import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.query.QueryBuilder

fun <T> AbstractDao<T, *>.newQueryBuilder(): QueryBuilder<T> = queryBuilder()

fun <T> AbstractDao<T, *>.updateEntity(entity: T) = update(entity)

fun <T> AbstractDao<T, *>.deleteEntity(entity: T) = delete(entity)
