package com.elritra.browser.db

import android.content.Context
import com.elritra.browser.db.dao.DaoMaster

/**
 * 打开数据库文件并按 DaoMaster 的 schema 建表（目前只有版本 1）
 */
class DatabaseOpenHelper(context: Context, name: String) : DaoMaster.DevOpenHelper(context, name)
