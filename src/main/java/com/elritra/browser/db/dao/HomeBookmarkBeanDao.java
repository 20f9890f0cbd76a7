/*
 * Maps HomeBookmarkBean objects to the HOME_BOOKMARK_BEAN table for greenDAO. The table has an
 * auto-increment id, seven nullable text columns, and three NOT NULL integer columns: editState,
 * from and sortingNum. The base DAO writes a row through bindValues and fills a bean from a cursor
 * through readEntity, so the createTable column order, the Properties ordinals, and the bind and
 * read indexes must match. Text and integer columns alternate near the end, which makes an index
 * slip easy when adding a field. Inserts write the new row id back into the bean.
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

import com.elritra.browser.db.bean.HomeBookmarkBean;

/**
 * DAO for table "HOME_BOOKMARK_BEAN".
 */
public class HomeBookmarkBeanDao extends AbstractDao<HomeBookmarkBean, Long> {

    public static final String TABLENAME = "HOME_BOOKMARK_BEAN";

    /**
     * Ordinal n is read at offset + n and bound at n + 1. For example, SortingNum has ordinal 10
     * and binds at 11.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserWebID = new Property(1, String.class, "userWebID", false, "USER_WEB_ID");
        public final static Property ServerId = new Property(2, String.class, "serverId", false, "SERVER_ID");
        public final static Property ServerUrl = new Property(3, String.class, "serverUrl", false, "SERVER_URL");
        public final static Property ServerName = new Property(4, String.class, "serverName", false, "SERVER_NAME");
        public final static Property ServerImage = new Property(5, String.class, "serverImage", false, "SERVER_IMAGE");
        public final static Property EditState = new Property(6, int.class, "editState", false, "EDIT_STATE");
        public final static Property AddTime = new Property(7, String.class, "addTime", false, "ADD_TIME");
        public final static Property UpdateTime = new Property(8, String.class, "updateTime", false, "UPDATE_TIME");
        /**
         * The column is named FROM, which is an SQL keyword, so it only works inside the double
         * quotes used in createTable and the generated statements. Hand-written SQL must quote it
         * as well.
         */
        public final static Property From = new Property(9, int.class, "from", false, "FROM");
        public final static Property SortingNum = new Property(10, int.class, "sortingNum", false, "SORTING_NUM");
    }

    public HomeBookmarkBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // All three integer columns are NOT NULL with no default, which the unconditional binds
        // below satisfy.
        db.execSQL("CREATE TABLE " + constraint + "\"HOME_BOOKMARK_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_WEB_ID\" TEXT," + // 1: userWebID
                "\"SERVER_ID\" TEXT," + // 2: serverId
                "\"SERVER_URL\" TEXT," + // 3: serverUrl
                "\"SERVER_NAME\" TEXT," + // 4: serverName
                "\"SERVER_IMAGE\" TEXT," + // 5: serverImage
                "\"EDIT_STATE\" INTEGER NOT NULL ," + // 6: editState
                "\"ADD_TIME\" TEXT," + // 7: addTime
                "\"UPDATE_TIME\" TEXT," + // 8: updateTime
                "\"FROM\" INTEGER NOT NULL ," + // 9: from
                "\"SORTING_NUM\" INTEGER NOT NULL);"); // 10: sortingNum
    }

    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"HOME_BOOKMARK_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, HomeBookmarkBean entity) {
        // Clearing first makes each unset text field NULL instead of a value left over from the
        // previous bind.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves _id as NULL, so SQLite assigns the next key on insert.
        if (id != null) stmt.bindLong(1, id);
        String userWebID = entity.getUserWebID();
        if (userWebID != null) stmt.bindString(2, userWebID);
        String serverId = entity.getServerId();
        if (serverId != null) stmt.bindString(3, serverId);
        String serverUrl = entity.getServerUrl();
        if (serverUrl != null) stmt.bindString(4, serverUrl);
        String serverName = entity.getServerName();
        if (serverName != null) stmt.bindString(5, serverName);
        String serverImage = entity.getServerImage();
        if (serverImage != null) stmt.bindString(6, serverImage);
        // Primitive getters cannot return null, so editState, from and sortingNum are bound
        // without a check.
        stmt.bindLong(7, entity.getEditState());
        String addTime = entity.getAddTime();
        if (addTime != null) stmt.bindString(8, addTime);
        String updateTime = entity.getUpdateTime();
        if (updateTime != null) stmt.bindString(9, updateTime);
        stmt.bindLong(10, entity.getFrom());
        stmt.bindLong(11, entity.getSortingNum());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, HomeBookmarkBean entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key comes from the row's first column; a NULL there gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public HomeBookmarkBean readEntity(Cursor cursor, int offset) {
        // Builds an empty bean and fills it through the three-argument form, so both read paths
        // share one column mapping.
        HomeBookmarkBean entity = new HomeBookmarkBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, HomeBookmarkBean entity, int offset) {
        // offset shifts every read. For example, with offset 5 the serverUrl comes from column 8.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserWebID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setServerId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setServerUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setServerName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setServerImage(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // There is no NULL check here, because the NOT NULL columns always hold an integer.
        entity.setEditState(cursor.getInt(offset + 6));
        entity.setAddTime(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUpdateTime(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setFrom(cursor.getInt(offset + 9));
        entity.setSortingNum(cursor.getInt(offset + 10));
    }

    @Override
    protected final Long updateKeyAfterInsert(HomeBookmarkBean entity, long rowId) {
        // Stores the SQLite row id, so later updates and deletes reach this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(HomeBookmarkBean entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(HomeBookmarkBean entity) {
        // Expects a non-null entity; an id marks the bean as already stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base DAO apply updateKeyAfterInsert after each insert.
        return true;
    }

}
