/*
 * Maps SubscriptionInterval objects to rows of SUBSCRIPTION_INTERVAL for greenDAO's AbstractDao,
 * which drives insert, load, update and delete through these overrides. Each Properties ordinal
 * gives a column's position: bindValues binds it at ordinal plus one, and both readEntity versions
 * read it at cursor offset plus ordinal, so these must change together with createTable. Dates
 * travel as epoch milliseconds in INTEGER columns. Entities this DAO attaches receive its session
 * through attachEntity, and _querySubscription_Intervals lists a Subscription's intervals by
 * foreign key.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "SUBSCRIPTION_INTERVAL" (entity SubscriptionInterval).
 */
public class SubscriptionIntervalDao extends AbstractDao<SubscriptionInterval, Long> {

    public static final String TABLENAME = "SUBSCRIPTION_INTERVAL";

    /**
     * Properties of entity SubscriptionInterval.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_ID");
        public final static Property NotValidBefore = new Property(1, java.util.Date.class, "notValidBefore", false, "NOT_VALID_BEFORE");
        public final static Property NotValidAfter = new Property(2, java.util.Date.class, "notValidAfter", false, "NOT_VALID_AFTER");
        public final static Property PurchaseType = new Property(3, int.class, "purchaseType", false, "PURCHASE_TYPE");
        public final static Property BillingTransactionIdentifier = new Property(4, String.class, "billingTransactionIdentifier", false, "BILLING_TRANSACTION_IDENTIFIER");
        public final static Property SubscriptionId = new Property(5, long.class, "subscriptionId", false, "FK_SUBSCRIPTION_ID");
    }

    /**
     * Set only by the constructor with a session; the one-argument constructor leaves it null, so
     * entities attached then get no session.
     */
    private DaoSession daoSession;

    public SubscriptionIntervalDao(DaoConfig config) {
        super(config);
    }

    public SubscriptionIntervalDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS and succeeds when
        // the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"SUBSCRIPTION_INTERVAL\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NOT_VALID_BEFORE\" INTEGER ," + // 1: notValidBefore
                "\"NOT_VALID_AFTER\" INTEGER ," + // 2: notValidAfter
                "\"PURCHASE_TYPE\" INTEGER NOT NULL ," + // 3: purchaseType
                "\"BILLING_TRANSACTION_IDENTIFIER\" TEXT ," + // 4: billingTransactionIdentifier
                "\"FK_SUBSCRIPTION_ID\" INTEGER NOT NULL );"); // 5: subscriptionId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SUBSCRIPTION_INTERVAL\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, SubscriptionInterval entity) {
        // The statement object is reused across rows, so old bindings are cleared first; any value
        // left unbound below is stored as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id stays unbound, so SQLite assigns the row id on insert and updateKeyAfterInsert
        // copies it back.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        java.util.Date notValidBefore = entity.getNotValidBefore();
        if (notValidBefore != null) {
            // Example: a date 1000 ms after the epoch is stored as 1000, and readEntity rebuilds
            // it with new Date(1000).
            stmt.bindLong(2, notValidBefore.getTime());
        }

        java.util.Date notValidAfter = entity.getNotValidAfter();
        if (notValidAfter != null) {
            stmt.bindLong(3, notValidAfter.getTime());
        }
        // PURCHASE_TYPE and FK_SUBSCRIPTION_ID are NOT NULL, so they are always bound.
        stmt.bindLong(4, entity.getPurchaseType());

        String billingTransactionIdentifier = entity.getBillingTransactionIdentifier();
        if (billingTransactionIdentifier != null) {
            stmt.bindString(5, billingTransactionIdentifier);
        }
        stmt.bindLong(6, entity.getSubscriptionId());
    }

    @Override
    protected void attachEntity(SubscriptionInterval entity) {
        // Gives the entity the session it needs to resolve its Subscription and to run delete,
        // update and refresh itself.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, which need not be zero when
        // one row holds columns of several tables.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public SubscriptionInterval readEntity(Cursor cursor, int offset) {
        // Columns 3 and 5 are read without a null check because the table forbids NULL there.
        SubscriptionInterval entity = new SubscriptionInterval( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // notValidBefore
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // notValidAfter
            cursor.getInt(offset + 3), // purchaseType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // billingTransactionIdentifier
            cursor.getLong(offset + 5) // subscriptionId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SubscriptionInterval entity, int offset) {
        // Overwrites every field of an existing entity, so an object can be reloaded in place.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNotValidBefore(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setNotValidAfter(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setPurchaseType(cursor.getInt(offset + 3));
        entity.setBillingTransactionIdentifier(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSubscriptionId(cursor.getLong(offset + 5));
    }

    @Override
    protected Long updateKeyAfterInsert(SubscriptionInterval entity, long rowId) {
        // Example: an insert that receives row id 12 sets the entity's id to 12 and returns 12 as
        // the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(SubscriptionInterval entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Built once on first use and then shared; the build is guarded by synchronizing on this DAO.
     */
    private Query<SubscriptionInterval> subscription_IntervalsQuery;

    /** Internal query to resolve the "intervals" to-many relationship of Subscription. */
    public List<SubscriptionInterval> _querySubscription_Intervals(long subscriptionId) {
        synchronized (this) {
            if (subscription_IntervalsQuery == null) {
                QueryBuilder<SubscriptionInterval> queryBuilder = queryBuilder();
                // The null is only a placeholder for parameter 0, which each call replaces below.
                queryBuilder.where(Properties.SubscriptionId.eq(null));
                subscription_IntervalsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the query, so setting the parameter
        // cannot race with other threads using the shared one.
        Query<SubscriptionInterval> query = subscription_IntervalsQuery.forCurrentThread();
        query.setParameter(0, subscriptionId);
        return query.list();
    }
}
