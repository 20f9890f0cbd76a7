/*
 * Maps WebHistoryBean objects to rows of the WEB_HISTORY_BEAN table and back. createTable and
 * dropTable manage the schema, bindValues fills insert and update statements, readEntity and
 * readKey build objects from cursor rows, and updateKeyAfterInsert copies the new row id into the
 * object. Ordinal n is cursor column offset + n and statement parameter n + 1. Seven columns are
 * nullable: the key and six TEXT fields. BROWSE_NUM is a NOT NULL integer that is always bound and
 * always read.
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

import com.elritra.browser.db.bean.WebHistoryBean;

/**
 * DAO for table "WEB_HISTORY_BEAN".
 */
public class WebHistoryBeanDao extends AbstractDao<WebHistoryBean, Long> {

    public static final String TABLENAME = "WEB_HISTORY_BEAN";

    /**
     * Ordinals 0 to 7 follow the column order of createTable. BrowseNum is the only primitive
     * property, which is why its column is NOT NULL.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property HistoricalID = new Property(1, String.class, "historicalID", false, "HISTORICAL_ID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Url = new Property(3, String.class, "url", false, "URL");
        public final static Property FaviconUrl = new Property(4, String.class, "faviconUrl", false, "FAVICON_URL");
        public final static Property BrowseDate = new Property(5, String.class, "browseDate", false, "BROWSE_DATE");
        public final static Property ClassDate = new Property(6, String.class, "classDate", false, "CLASS_DATE");
        public final static Property BrowseNum = new Property(7, int.class, "browseNum", false, "BROWSE_NUM");
    }

    public WebHistoryBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so it is
        // harmless when the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"WEB_HISTORY_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"HISTORICAL_ID\" TEXT," + // 1: historicalID
                "\"TITLE\" TEXT," + // 2: title
                "\"URL\" TEXT," + // 3: url
                "\"FAVICON_URL\" TEXT," + // 4: faviconUrl
                "\"BROWSE_DATE\" TEXT," + // 5: browseDate
                "\"CLASS_DATE\" TEXT," + // 6: classDate
                "\"BROWSE_NUM\" INTEGER NOT NULL);"); // 7: browseNum
    }

    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WEB_HISTORY_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WebHistoryBean entity) {
        // A reused statement keeps its previous parameters. Clearing them makes every null field
        // below bind as SQL NULL instead of an older value.
        stmt.clearBindings();
        Long id = entity.getId();
        // Leaving a null id unbound makes SQLite assign the next AUTOINCREMENT key on insert.
        if (id != null) stmt.bindLong(1, id);
        String historicalID = entity.getHistoricalID();
        if (historicalID != null) stmt.bindString(2, historicalID);
        String title = entity.getTitle();
        if (title != null) stmt.bindString(3, title);
        String url = entity.getUrl();
        // The bind index is the ordinal plus one: url has ordinal 3 and binds at 4.
        if (url != null) stmt.bindString(4, url);
        String faviconUrl = entity.getFaviconUrl();
        if (faviconUrl != null) stmt.bindString(5, faviconUrl);
        String browseDate = entity.getBrowseDate();
        if (browseDate != null) stmt.bindString(6, browseDate);
        String classDate = entity.getClassDate();
        if (classDate != null) stmt.bindString(7, classDate);
        // browseNum is an int, so there is no null case. It is widened to long and bound on every
        // call, which keeps the NOT NULL column satisfied.
        stmt.bindLong(8, entity.getBrowseNum());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WebHistoryBean entity) {
        // Wraps the plain Android statement so both overloads share one binding path.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the first column of this entity in the cursor. It is nonzero when other
        // columns come before it in the row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public WebHistoryBean readEntity(Cursor cursor, int offset) {
        WebHistoryBean entity = new WebHistoryBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, WebHistoryBean entity, int offset) {
        // getLong turns NULL into 0, so the id and the text columns are checked with isNull and
        // stay null when empty.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHistoricalID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFaviconUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setBrowseDate(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setClassDate(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // No isNull check is needed here because the column is NOT NULL. getInt reads offset + 7,
        // the eighth column.
        entity.setBrowseNum(cursor.getInt(offset + 7));
    }

    @Override
    protected final Long updateKeyAfterInsert(WebHistoryBean entity, long rowId) {
        // rowId from the insert equals _id, because an INTEGER PRIMARY KEY column is the row id.
        // Storing it makes later updates target this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(WebHistoryBean entity) {
        // A null entity gives a null key instead of throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(WebHistoryBean entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
