package net.telsario.db.dao

import org.greenrobot.greendao.AbstractDao

object DaoUtils {
    fun <T> update(dao: AbstractDao<T, *>, entity: T) = dao.update(entity)
}
