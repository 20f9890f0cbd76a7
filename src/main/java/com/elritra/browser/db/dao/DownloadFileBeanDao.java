/*
 * Maps DownloadFileBean objects to the DOWNLOAD_FILE_BEAN table for greenDAO. The table has an
 * auto-increment id, four nullable text columns, and four NOT NULL integer columns for state,
 * creation time, current size and total size. The base DAO calls bindValues to write a row and
 * readEntity to fill a bean from a cursor, so the column order in createTable, the Properties
 * ordinals, and the bind and read indexes must match. Inserts write the new row id back into the
 * bean.
 */
package com.elritra.browser.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import com.elritra.browser.db.bean.DownloadFileBean;

/**
 * DAO for table "DOWNLOAD_FILE_BEAN".
 */
public class DownloadFileBeanDao extends AbstractDao<DownloadFileBean, Long> {

    public static final String TABLENAME = "DOWNLOAD_FILE_BEAN";

    /**
     * Ordinal n is the column read at offset + n and bound at n + 1, and the last argument names
     * the SQL column used in queries.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Url = new Property(1, String.class, "url", false, "URL");
        public final static Property DownloadName = new Property(2, String.class, "downloadName", false, "DOWNLOAD_NAME");
        public final static Property Thumbnail = new Property(3, String.class, "thumbnail", false, "THUMBNAIL");
        public final static Property LocalPath = new Property(4, String.class, "localPath", false, "LOCAL_PATH");
        /**
         * These primitive types match the NOT NULL columns, so these fields are never stored as
         * NULL.
         */
        public final static Property State = new Property(5, int.class, "state", false, "STATE");
        public final static Property CreateDateTimeStamp = new Property(6, long.class, "createDateTimeStamp", false, "CREATE_DATE_TIME_STAMP");
        public final static Property CurrentSize = new Property(7, long.class, "currentSize", false, "CURRENT_SIZE");
        public final static Property TotalSize = new Property(8, long.class, "totalSize", false, "TOTAL_SIZE");
    }

    public DownloadFileBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The four numeric columns are NOT NULL with no default, and the unconditional binds in
        // bindValues satisfy that.
        db.execSQL("CREATE TABLE " + constraint + "\"DOWNLOAD_FILE_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"URL\" TEXT," + // 1: url
                "\"DOWNLOAD_NAME\" TEXT," + // 2: downloadName
                "\"THUMBNAIL\" TEXT," + // 3: thumbnail
                "\"LOCAL_PATH\" TEXT," + // 4: localPath
                "\"STATE\" INTEGER NOT NULL ," + // 5: state
                "\"CREATE_DATE_TIME_STAMP\" INTEGER NOT NULL ," + // 6: createDateTimeStamp
                "\"CURRENT_SIZE\" INTEGER NOT NULL ," + // 7: currentSize
                "\"TOTAL_SIZE\" INTEGER NOT NULL);"); // 8: totalSize
    }

    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOWNLOAD_FILE_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DownloadFileBean entity) {
        // Clearing old bindings makes an unset text field get written as NULL instead of the
        // previous bean's value.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves _id as NULL, so SQLite assigns the next key on insert.
        if (id != null) stmt.bindLong(1, id);
        String url = entity.getUrl();
        if (url != null) stmt.bindString(2, url);
        String downloadName = entity.getDownloadName();
        if (downloadName != null) stmt.bindString(3, downloadName);
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) stmt.bindString(4, thumbnail);
        String localPath = entity.getLocalPath();
        if (localPath != null) stmt.bindString(5, localPath);
        // These are bound without a check, since primitive getters cannot return null.
        stmt.bindLong(6, entity.getState());
        stmt.bindLong(7, entity.getCreateDateTimeStamp());
        stmt.bindLong(8, entity.getCurrentSize());
        stmt.bindLong(9, entity.getTotalSize());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DownloadFileBean entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read from the first column at offset; a NULL there gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DownloadFileBean readEntity(Cursor cursor, int offset) {
        DownloadFileBean entity = new DownloadFileBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DownloadFileBean entity, int offset) {
        // offset lets the bean's columns start inside a wider row. For example, with offset 2 the
        // url is read from column 3.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDownloadName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setThumbnail(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLocalPath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // There is no NULL check here, because the NOT NULL columns always hold a number.
        entity.setState(cursor.getInt(offset + 5));
        entity.setCreateDateTimeStamp(cursor.getLong(offset + 6));
        entity.setCurrentSize(cursor.getLong(offset + 7));
        entity.setTotalSize(cursor.getLong(offset + 8));
    }

    @Override
    protected final Long updateKeyAfterInsert(DownloadFileBean entity, long rowId) {
        // Stores the SQLite row id in the bean, so later updates and deletes target this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DownloadFileBean entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(DownloadFileBean entity) {
        // Expects a non-null entity; a bean counts as stored once its id is set.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base DAO call updateKeyAfterInsert, which changes the bean after
        // insert.
        return true;
    }

}
