/*
 * Maps Price to the PRICE table, with the same binding and cursor reading pattern as the other
 * DAOs, plus two nullable links to a publication and a subscription. Unlike DeviceDao, it keeps
 * its session and hands it to each entity it attaches. That gives a Price loaded or inserted
 * through this DAO what it needs to resolve its relations and to update, delete or refresh itself.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PRICE" (entity Price).
 */
public class PriceDao extends AbstractDao<Price, Long> {

    /**
     * Table name used in the CREATE and DROP statements below.
     */
    public static final String TABLENAME = "PRICE";

    /**
     * Properties of entity Price.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals are the cursor offsets and one less than the bind positions in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_ID");
        public final static Property Value = new Property(1, String.class, "value", false, "VALUE");
        public final static Property IsDirty = new Property(2, Boolean.class, "isDirty", false, "IS_DIRTY");
        /**
         * The Java property publicationId is stored in the column FK_PUBLICATION_ID.
         */
        public final static Property PublicationId = new Property(3, Long.class, "publicationId", false, "FK_PUBLICATION_ID");
        public final static Property SubscriptionId = new Property(4, Long.class, "subscriptionId", false, "FK_SUBSCRIPTION_ID");
    }

    /**
     * Null when the one-argument constructor is used; prices attached then get no session, and
     * their relation getters throw DaoException.
     */
    private DaoSession daoSession;

    /**
     * Leaves daoSession null, so only the two-argument constructor gives attached prices a working
     * session.
     */
    public PriceDao(DaoConfig config) {
        super(config);
    }

    public PriceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The two link columns are plain INTEGER with no REFERENCES clause, so SQLite does not
        // check that the linked rows exist.
        db.execSQL("CREATE TABLE " + constraint + "\"PRICE\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY ," + // 0: id
                "\"VALUE\" TEXT ," + // 1: value
                "\"IS_DIRTY\" INTEGER ," + // 2: isDirty
                "\"FK_PUBLICATION_ID\" INTEGER ," + // 3: publicationId
                "\"FK_SUBSCRIPTION_ID\" INTEGER );"); // 4: subscriptionId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PRICE\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Price entity) {
        // Clears the reused statement so null fields are written as NULL and not as the previous
        // price's values.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String value = entity.getValue();
        if (value != null) {
            // Text as given; a null value leaves parameter 2 unbound and stores NULL.
            stmt.bindString(2, value);
        }

        Boolean isDirty = entity.getIsDirty();
        if (isDirty != null) {
            stmt.bindLong(3, isDirty ? 1L: 0L);
        }

        Long publicationId = entity.getPublicationId();
        // A price may link to a publication, a subscription, both or neither; each missing link is
        // stored as NULL.
        if (publicationId != null) {
            stmt.bindLong(4, publicationId);
        }

        Long subscriptionId = entity.getSubscriptionId();
        if (subscriptionId != null) {
            stmt.bindLong(5, subscriptionId);
        }
    }

    @Override
    protected void attachEntity(Price entity) {
        // The base class registers the entity first; the session is then set so
        // Price.getPublication and Price.update can work on the returned object.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL id column gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Price readEntity(Cursor cursor, int offset) {
        // Each column is null-checked, so a NULL link comes back as a null Long and not as 0.
        Price entity = new Price( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // value
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // isDirty
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // publicationId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // subscriptionId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Price entity, int offset) {
        // Fills an existing Price in place, as refresh does, keeping its session and cached
        // relations.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIsDirty(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setPublicationId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setSubscriptionId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(Price entity, long rowId) {
        // The new row id becomes the price's id, so a publication can then store it as its price
        // id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Price entity) {
        // A null price gives a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True lets update and refresh work for prices.
        return true;
    }
}
