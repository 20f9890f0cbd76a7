package net.telsario.db.ext

import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.query.QueryBuilder

// greenDAO 调用的别名：每个只转给 AbstractDao 的同名操作

fun <T> AbstractDao<T, *>.newQuery(): QueryBuilder<T> = queryBuilder()

fun <T> AbstractDao<T, *>.insertItem(entity: T): Long = insert(entity)

fun <T> AbstractDao<T, *>.saveItem(entity: T) = save(entity)

fun <T> AbstractDao<T, *>.updateItem(entity: T) = update(entity)

fun <T> AbstractDao<T, *>.saveAll(entities: Iterable<T>) = insertOrReplaceInTx(entities)

fun <T> AbstractDao<T, *>.deleteList(entities: Iterable<T>) = deleteInTx(entities)

fun AbstractDao<*, *>.clearAll() = deleteAll()
