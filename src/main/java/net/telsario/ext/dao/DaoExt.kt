package net.telsario.ext.dao

import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.query.QueryBuilder

fun <T> AbstractDao<T, *>.query(): QueryBuilder<T> = queryBuilder()
