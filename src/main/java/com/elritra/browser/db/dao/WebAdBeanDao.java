/*
 * Maps WebAdBean objects to rows of the WEB_AD_BEAN table and back. createTable and dropTable
 * manage the schema, bindValues fills insert and update statements, readEntity and readKey build
 * objects from cursor rows, and updateKeyAfterInsert writes the new row id back into the object.
 * All of them share one column order: property ordinal n is cursor column offset + n and statement
 * parameter n + 1. The id column is the SQLite row id, so an insert with a null id lets the
 * database choose it.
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

import com.elritra.browser.db.bean.WebAdBean;

/**
 * DAO for table "WEB_AD_BEAN".
 */
public class WebAdBeanDao extends AbstractDao<WebAdBean, Long> {

    public static final String TABLENAME = "WEB_AD_BEAN";

    /**
     * Column 0 is the key and the other six are nullable TEXT columns. Changing an ordinal here
     * means changing the matching bind index and cursor offset below.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Domain = new Property(1, String.class, "domain", false, "DOMAIN");
        public final static Property Tid = new Property(2, String.class, "tid", false, "TID");
        public final static Property Tn = new Property(3, String.class, "tn", false, "TN");
        public final static Property Src = new Property(4, String.class, "src", false, "SRC");
        public final static Property Href = new Property(5, String.class, "href", false, "HREF");
        public final static Property Cotent = new Property(6, String.class, "cotent", false, "COTENT");
    }

    public WebAdBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so it can run on
        // every start without failing on an existing table.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"WEB_AD_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DOMAIN\" TEXT," + // 1: domain
                "\"TID\" TEXT," + // 2: tid
                "\"TN\" TEXT," + // 3: tn
                "\"SRC\" TEXT," + // 4: src
                "\"HREF\" TEXT," + // 5: href
                "\"COTENT\" TEXT);"); // 6: cotent
    }

    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WEB_AD_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WebAdBean entity) {
        // A reused statement keeps its old parameters. Clearing them first makes every field
        // skipped below bind as SQL NULL, not as the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id stays unbound and therefore NULL, so SQLite assigns the next AUTOINCREMENT
        // key.
        if (id != null) stmt.bindLong(1, id);
        String domain = entity.getDomain();
        if (domain != null) stmt.bindString(2, domain);
        String tid = entity.getTid();
        if (tid != null) stmt.bindString(3, tid);
        String tn = entity.getTn();
        if (tn != null) stmt.bindString(4, tn);
        String src = entity.getSrc();
        // Parameter indexes are the ordinal plus one: src has ordinal 4 and binds at 5.
        if (src != null) stmt.bindString(5, src);
        String href = entity.getHref();
        if (href != null) stmt.bindString(6, href);
        String cotent = entity.getCotent();
        if (cotent != null) stmt.bindString(7, cotent);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WebAdBean entity) {
        // Wraps the plain Android statement, so both overloads share one binding path.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor. It is nonzero when the row
        // holds other columns before them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public WebAdBean readEntity(Cursor cursor, int offset) {
        WebAdBean entity = new WebAdBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, WebAdBean entity, int offset) {
        // getLong would turn a NULL id into 0, so each column is checked with isNull first and
        // left null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDomain(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTn(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSrc(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setHref(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCotent(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected final Long updateKeyAfterInsert(WebAdBean entity, long rowId) {
        // The row id returned by the insert is the _id value, because an INTEGER PRIMARY KEY
        // column is the row id. Writing it back lets later updates and deletes find this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(WebAdBean entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(WebAdBean entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
