/*
 * Maps Subscription objects to rows of the SUBSCRIPTION table for greenDAO, keeping the same
 * column order across Properties, createTable, bindValues and both readEntity methods. bindValues
 * writes the nine fields into a reused statement, and readEntity decodes them from a cursor at an
 * offset. attachEntity gives each loaded or inserted Subscription the session that its getPrice,
 * getIntervals, delete, update and refresh need, since those throw DaoException while detached.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "SUBSCRIPTION" (entity Subscription).
 */
public class SubscriptionDao extends AbstractDao<Subscription, Long> {

    public static final String TABLENAME = "SUBSCRIPTION";

    /**
     * Properties of entity Subscription.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_ID");
        public final static Property RecordId = new Property(1, long.class, "recordId", false, "RECORD_ID");
        public final static Property ModificationDate = new Property(2, java.util.Date.class, "modificationDate", false, "MODIFICATION_DATE");
        public final static Property DeletedLogical = new Property(3, Boolean.class, "deletedLogical", false, "DELETED_LOGICAL");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property ProductIdentifier = new Property(5, String.class, "productIdentifier", false, "PRODUCT_IDENTIFIER");
        /**
         * TYPE holds the raw int code; Subscription.getTypeEnum converts it through
         * SubscriptionType.fromInt.
         */
        public final static Property Type = new Property(6, int.class, "type", false, "TYPE");
        public final static Property ClearedForSale = new Property(7, Boolean.class, "clearedForSale", false, "CLEARED_FOR_SALE");
        /**
         * 0 means no price: Subscription.setPrice(null) stores 0 here, and the column is NOT NULL
         * so it is never NULL.
         */
        public final static Property PriceId = new Property(8, long.class, "priceId", false, "FK_PRICE_ID");
    }

    private DaoSession daoSession;

    public SubscriptionDao(DaoConfig config) {
        super(config);
    }

    public SubscriptionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _ID is INTEGER PRIMARY KEY and so the SQLite rowid; NOT NULL is set only on RECORD_ID,
        // TYPE and FK_PRICE_ID, the columns of primitive fields.
        db.execSQL("CREATE TABLE " + constraint + "\"SUBSCRIPTION\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY ," + // 0: id
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 1: recordId
                "\"MODIFICATION_DATE\" INTEGER ," + // 2: modificationDate
                "\"DELETED_LOGICAL\" INTEGER ," + // 3: deletedLogical
                "\"NAME\" TEXT ," + // 4: name
                "\"PRODUCT_IDENTIFIER\" TEXT ," + // 5: productIdentifier
                "\"TYPE\" INTEGER NOT NULL ," + // 6: type
                "\"CLEARED_FOR_SALE\" INTEGER ," + // 7: clearedForSale
                "\"FK_PRICE_ID\" INTEGER NOT NULL );"); // 8: priceId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SUBSCRIPTION\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Subscription entity) {
        // Clears the reused statement so a null field skipped below binds NULL, not the previous
        // row's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getRecordId());

        java.util.Date modificationDate = entity.getModificationDate();
        if (modificationDate != null) {
            stmt.bindLong(3, modificationDate.getTime());
        }

        Boolean deletedLogical = entity.getDeletedLogical();
        if (deletedLogical != null) {
            // A Subscription built with the no-argument constructor starts with deletedLogical
            // false, so it is written as 0; only an explicit null leaves the column NULL.
            stmt.bindLong(4, deletedLogical ? 1L: 0L);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }

        String productIdentifier = entity.getProductIdentifier();
        if (productIdentifier != null) {
            stmt.bindString(6, productIdentifier);
        }
        // Always bound, as are recordId and priceId, because their fields are primitive.
        stmt.bindLong(7, entity.getType());

        Boolean clearedForSale = entity.getClearedForSale();
        if (clearedForSale != null) {
            stmt.bindLong(8, clearedForSale ? 1L: 0L);
        }
        stmt.bindLong(9, entity.getPriceId());
    }

    @Override
    protected void attachEntity(Subscription entity) {
        super.attachEntity(entity);
        // With a session, Subscription.getPrice loads the Price whose id equals FK_PRICE_ID, and
        // getIntervals queries intervals by this row's id.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // With offset 0 the key is cursor column 0; a NULL id gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Subscription readEntity(Cursor cursor, int offset) {
        // Reads columns offset to offset + 8. TYPE and FK_PRICE_ID are read without isNull checks,
        // while a CLEARED_FOR_SALE of NULL stays null and a stored 1 becomes true.
        Subscription entity = new Subscription( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // recordId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // modificationDate
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // deletedLogical
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // productIdentifier
            cursor.getInt(offset + 6), // type
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // clearedForSale
            cursor.getLong(offset + 8) // priceId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Subscription entity, int offset) {
        // Used on an existing instance, it replaces all nine fields; a cached Price stays until
        // getPrice sees a priceId different from the key it last resolved.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.getLong(offset + 1));
        entity.setModificationDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDeletedLogical(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setProductIdentifier(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setType(cursor.getInt(offset + 6));
        entity.setClearedForSale(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setPriceId(cursor.getLong(offset + 8));
    }

    @Override
    protected Long updateKeyAfterInsert(Subscription entity, long rowId) {
        // Copies the SQLite row id into the entity, which getIntervals later uses as the foreign
        // key for its query.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Subscription entity) {
        // null for a null entity and for one whose id is unset.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // true allows AbstractDao to update existing rows.
        return true;
    }
}
