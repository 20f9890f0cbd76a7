/*
 * Maps BookmarkBean objects to the BOOKMARK_BEAN table for greenDAO, using five columns: an
 * auto-increment id and four text fields. The base DAO calls bindValues to write a row and
 * readEntity to turn a cursor row into a bean. The column order in createTable, the Properties
 * ordinals, and the bind and read indexes must therefore stay in step. After an insert,
 * updateKeyAfterInsert stores the new row id back into the bean.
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

import com.elritra.browser.db.bean.BookmarkBean;

/**
 * DAO for table "BOOKMARK_BEAN".
 */
public class BookmarkBeanDao extends AbstractDao<BookmarkBean, Long> {

    public static final String TABLENAME = "BOOKMARK_BEAN";

    /**
     * Ordinals 0 to 4 give the column order that the cursor reads use, and the last argument is
     * the SQL column name used by queries built from these properties.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
        public final static Property FaviconUrl = new Property(3, String.class, "faviconUrl", false, "FAVICON_URL");
        public final static Property SaveDate = new Property(4, String.class, "saveDate", false, "SAVE_DATE");
    }

    public BookmarkBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"BOOKMARK_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TITLE\" TEXT," + // 1: title
                "\"URL\" TEXT," + // 2: url
                "\"FAVICON_URL\" TEXT," + // 3: faviconUrl
                "\"SAVE_DATE\" TEXT);"); // 4: saveDate
    }

    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BOOKMARK_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BookmarkBean entity) {
        // The statement is reused, and a null field is simply not bound, so clearing first is what
        // makes that field NULL. Without it, the field would keep the previous bean's value.
        stmt.clearBindings();
        // Bind indexes are 1-based, so ordinal n binds at n + 1. A null id leaves _id as NULL, and
        // SQLite then assigns the next key on insert.
        Long id = entity.getId();
        if (id != null) stmt.bindLong(1, id);
        String title = entity.getTitle();
        if (title != null) stmt.bindString(2, title);
        String url = entity.getUrl();
        if (url != null) stmt.bindString(3, url);
        String faviconUrl = entity.getFaviconUrl();
        if (faviconUrl != null) stmt.bindString(4, faviconUrl);
        String saveDate = entity.getSaveDate();
        if (saveDate != null) stmt.bindString(5, saveDate);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BookmarkBean entity) {
        // Wraps the raw Android statement in greenDAO's wrapper, so both bind paths share one
        // body.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the row's first column; a NULL there gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BookmarkBean readEntity(Cursor cursor, int offset) {
        BookmarkBean entity = new BookmarkBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BookmarkBean entity, int offset) {
        // offset lets this bean's columns start inside a wider row. For example, with offset 3 the
        // title is read from column 4.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFaviconUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSaveDate(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(BookmarkBean entity, long rowId) {
        // Writes the SQLite row id into the bean, so later updates and deletes find the same row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BookmarkBean entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(BookmarkBean entity) {
        // Expects a non-null entity; a bean counts as stored once its id is set.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
