/*
 * Maps Device to the DEVICE table: it creates and drops the table, binds an entity's fields to
 * statement parameters 1 to 5, and reads rows back from a cursor. Both sides keep the same column
 * order, and the Properties ordinals are the cursor offsets. Dates are stored as epoch
 * milliseconds and booleans as 1 or 0. The key is the SQLite row id, copied into the entity after
 * an insert.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DEVICE" (entity Device).
 */
public class DeviceDao extends AbstractDao<Device, Long> {

    /**
     * Table name used in the CREATE and DROP statements below.
     */
    public static final String TABLENAME = "DEVICE";

    /**
     * Properties of entity Device.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position: the cursor reads it at offset plus that
         * number, and the statement binds it at that number plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_ID");
        public final static Property RecordId = new Property(1, long.class, "recordId", false, "RECORD_ID");
        public final static Property ModificationDate = new Property(2, java.util.Date.class, "modificationDate", false, "MODIFICATION_DATE");
        public final static Property DeletedLogical = new Property(3, Boolean.class, "deletedLogical", false, "DELETED_LOGICAL");
        public final static Property IsSandbox = new Property(4, Boolean.class, "isSandbox", false, "IS_SANDBOX");
    }

    /**
     * Without a session; Device keeps no session reference, so both constructors behave the same
     * for its entities.
     */
    public DeviceDao(DaoConfig config) {
        super(config);
    }

    public DeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, a second call on an existing table does nothing instead of
        // failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _ID as INTEGER PRIMARY KEY is the SQLite row id, so an insert that leaves it unbound
        // gets a fresh id.
        db.execSQL("CREATE TABLE " + constraint + "\"DEVICE\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY ," + // 0: id
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 1: recordId
                "\"MODIFICATION_DATE\" INTEGER ," + // 2: modificationDate
                "\"DELETED_LOGICAL\" INTEGER ," + // 3: deletedLogical
                "\"IS_SANDBOX\" INTEGER );"); // 4: isSandbox
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEVICE\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Device entity) {
        // The compiled statement is reused, so clearing stops a null field from keeping the
        // previous entity's value; unbound parameters are written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Always bound because recordId is primitive and its column is NOT NULL.
        stmt.bindLong(2, entity.getRecordId());

        java.util.Date modificationDate = entity.getModificationDate();
        if (modificationDate != null) {
            // Stored as milliseconds since the epoch; readEntity rebuilds the Date from the same
            // number.
            stmt.bindLong(3, modificationDate.getTime());
        }

        Boolean deletedLogical = entity.getDeletedLogical();
        if (deletedLogical != null) {
            // True is stored as 1 and false as 0; reading treats any nonzero value as true.
            stmt.bindLong(4, deletedLogical ? 1L: 0L);
        }

        Boolean isSandbox = entity.getIsSandbox();
        if (isSandbox != null) {
            stmt.bindLong(5, isSandbox ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Offset lets the row start at another column, as in a joined query; a NULL id gives a
        // null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Device readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked before reading, because getLong on NULL would give 0
        // rather than null.
        Device entity = new Device( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // recordId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // modificationDate
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // deletedLogical
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0 // isSandbox
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Device entity, int offset) {
        // Fills an existing object, as refresh does, so references to it see the stored values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.getLong(offset + 1));
        entity.setModificationDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDeletedLogical(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setIsSandbox(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(Device entity, long rowId) {
        // The row id from the insert becomes the entity's id, which getKey then returns.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Device entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True lets update and refresh work for this entity, since it has a key.
        return true;
    }
}
