/*
 * Maps Publication objects to rows of the PUBLICATION SQLite table for greenDAO's AbstractDao,
 * which calls these hooks when it inserts, loads, refreshes and updates. Writes go through
 * bindValues, which copies the 22 fields into a prepared statement in column order. Reads go
 * through readKey and the two readEntity methods, which decode the same columns from a cursor
 * starting at a given offset. The column order is shared by Properties, createTable, bindValues
 * and both readEntity methods, so adding or moving a column means changing all of them together.
 * Loaded or inserted entities receive the DAO's session in attachEntity.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PUBLICATION" (entity Publication).
 */
public class PublicationDao extends AbstractDao<Publication, Long> {

    /**
     * Must match the quoted table name written into createTable and dropTable, which do not use
     * this constant.
     */
    public static final String TABLENAME = "PUBLICATION";

    /**
     * Properties of entity Publication.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal. readEntity uses it as the cursor index after
         * offset, and bindValues uses it plus one as the bind index, so Id is ordinal 0 and bind
         * index 1. The flag true marks Id as the primary key, and the last argument is the column
         * name used in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_ID");
        /**
         * Primitive long, so the column is NOT NULL and bindValues always binds it, with no null
         * check.
         */
        public final static Property RecordId = new Property(1, long.class, "recordId", false, "RECORD_ID");
        /**
         * Dates are stored as INTEGER milliseconds since the epoch: a Date one second past the
         * epoch is written as 1000 and read back as new Date(1000).
         */
        public final static Property ModificationDate = new Property(2, java.util.Date.class, "modificationDate", false, "MODIFICATION_DATE");
        /**
         * Boolean flags are stored as INTEGER 1 or 0, and a null Boolean is kept as NULL, so all
         * three states round-trip.
         */
        public final static Property DeletedLogical = new Property(3, Boolean.class, "deletedLogical", false, "DELETED_LOGICAL");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property ProductIdentifier = new Property(5, String.class, "productIdentifier", false, "PRODUCT_IDENTIFIER");
        public final static Property TitleRecordId = new Property(6, Long.class, "titleRecordId", false, "TITLE_RECORD_ID");
        public final static Property TagIds = new Property(7, String.class, "tagIds", false, "TAG_IDS");
        public final static Property Version = new Property(8, Integer.class, "version", false, "VERSION");
        public final static Property DownloadedVersion = new Property(9, Integer.class, "downloadedVersion", false, "DOWNLOADED_VERSION");
        public final static Property ReleaseDate = new Property(10, java.util.Date.class, "releaseDate", false, "RELEASE_DATE");
        public final static Property IsFree = new Property(11, Boolean.class, "isFree", false, "IS_FREE");
        public final static Property IsVisible = new Property(12, Boolean.class, "isVisible", false, "IS_VISIBLE");
        public final static Property IsSandbox = new Property(13, Boolean.class, "isSandbox", false, "IS_SANDBOX");
        public final static Property CoverURL = new Property(14, String.class, "coverURL", false, "COVER_URL");
        public final static Property PreviewURLsJson = new Property(15, String.class, "previewURLsJson", false, "PREVIEW_URLS_JSON");
        public final static Property SizeInBytes = new Property(16, Long.class, "sizeInBytes", false, "SIZE_IN_BYTES");
        public final static Property LastReadDate = new Property(17, java.util.Date.class, "lastReadDate", false, "LAST_READ_DATE");
        public final static Property DownloadDate = new Property(18, java.util.Date.class, "downloadDate", false, "DOWNLOAD_DATE");
        /**
         * Raw int code, written and read as-is; no enum conversion happens in this DAO. Being
         * primitive, it is NOT NULL and always bound.
         */
        public final static Property DownloadState = new Property(19, int.class, "downloadState", false, "DOWNLOAD_STATE");
        public final static Property PurchaseType = new Property(20, int.class, "purchaseType", false, "PURCHASE_TYPE");
        /**
         * The Java name is priceId but the column is FK_PRICE_ID; queries built from this Property
         * use the column name.
         */
        public final static Property PriceId = new Property(21, long.class, "priceId", false, "FK_PRICE_ID");
    }

    /**
     * Kept only to hand to entities in attachEntity; the base class receives the same session
     * through super.
     */
    private DaoSession daoSession;

    public PublicationDao(DaoConfig config) {
        super(config);
    }

    public PublicationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _ID is INTEGER PRIMARY KEY, which in SQLite aliases the rowid, so an insert that leaves
        // it NULL gets a new id that updateKeyAfterInsert copies back. Only columns backed by
        // primitive fields carry NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"PUBLICATION\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY ," + // 0: id
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 1: recordId
                "\"MODIFICATION_DATE\" INTEGER ," + // 2: modificationDate
                "\"DELETED_LOGICAL\" INTEGER ," + // 3: deletedLogical
                "\"NAME\" TEXT ," + // 4: name
                "\"PRODUCT_IDENTIFIER\" TEXT ," + // 5: productIdentifier
                "\"TITLE_RECORD_ID\" INTEGER ," + // 6: titleRecordId
                "\"TAG_IDS\" TEXT ," + // 7: tagIds
                "\"VERSION\" INTEGER ," + // 8: version
                "\"DOWNLOADED_VERSION\" INTEGER ," + // 9: downloadedVersion
                "\"RELEASE_DATE\" INTEGER ," + // 10: releaseDate
                "\"IS_FREE\" INTEGER ," + // 11: isFree
                "\"IS_VISIBLE\" INTEGER ," + // 12: isVisible
                "\"IS_SANDBOX\" INTEGER ," + // 13: isSandbox
                "\"COVER_URL\" TEXT ," + // 14: coverURL
                "\"PREVIEW_URLS_JSON\" TEXT ," + // 15: previewURLsJson
                "\"SIZE_IN_BYTES\" INTEGER ," + // 16: sizeInBytes
                "\"LAST_READ_DATE\" INTEGER ," + // 17: lastReadDate
                "\"DOWNLOAD_DATE\" INTEGER ," + // 18: downloadDate
                "\"DOWNLOAD_STATE\" INTEGER NOT NULL ," + // 19: downloadState
                "\"PURCHASE_TYPE\" INTEGER NOT NULL ," + // 20: purchaseType
                "\"FK_PRICE_ID\" INTEGER NOT NULL );"); // 21: priceId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PUBLICATION\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Publication entity) {
        // The statement is reused across rows, so stale values must be cleared first. Every null
        // field below is skipped rather than bound, and only this call makes a skipped parameter
        // NULL instead of the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so the row gets a rowid assigned by SQLite on insert.
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getRecordId());

        java.util.Date modificationDate = entity.getModificationDate();
        if (modificationDate != null) {
            // getTime gives epoch milliseconds, the form readEntity turns back into a Date.
            stmt.bindLong(3, modificationDate.getTime());
        }

        Boolean deletedLogical = entity.getDeletedLogical();
        if (deletedLogical != null) {
            // true binds 1 and false binds 0; readEntity treats any nonzero value as true.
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

        Long titleRecordId = entity.getTitleRecordId();
        if (titleRecordId != null) {
            stmt.bindLong(7, titleRecordId);
        }

        String tagIds = entity.getTagIds();
        if (tagIds != null) {
            stmt.bindString(8, tagIds);
        }

        Integer version = entity.getVersion();
        if (version != null) {
            stmt.bindLong(9, version);
        }

        Integer downloadedVersion = entity.getDownloadedVersion();
        if (downloadedVersion != null) {
            stmt.bindLong(10, downloadedVersion);
        }

        java.util.Date releaseDate = entity.getReleaseDate();
        if (releaseDate != null) {
            stmt.bindLong(11, releaseDate.getTime());
        }

        Boolean isFree = entity.getIsFree();
        if (isFree != null) {
            stmt.bindLong(12, isFree ? 1L: 0L);
        }

        Boolean isVisible = entity.getIsVisible();
        if (isVisible != null) {
            stmt.bindLong(13, isVisible ? 1L: 0L);
        }

        Boolean isSandbox = entity.getIsSandbox();
        if (isSandbox != null) {
            stmt.bindLong(14, isSandbox ? 1L: 0L);
        }

        String coverURL = entity.getCoverURL();
        if (coverURL != null) {
            stmt.bindString(15, coverURL);
        }

        String previewURLsJson = entity.getPreviewURLsJson();
        if (previewURLsJson != null) {
            stmt.bindString(16, previewURLsJson);
        }

        Long sizeInBytes = entity.getSizeInBytes();
        if (sizeInBytes != null) {
            stmt.bindLong(17, sizeInBytes);
        }

        java.util.Date lastReadDate = entity.getLastReadDate();
        if (lastReadDate != null) {
            stmt.bindLong(18, lastReadDate.getTime());
        }

        java.util.Date downloadDate = entity.getDownloadDate();
        if (downloadDate != null) {
            stmt.bindLong(19, downloadDate.getTime());
        }
        // The last three fields are primitives, so they are bound unconditionally; a priceId of 0
        // is stored as 0, not NULL.
        stmt.bindLong(20, entity.getDownloadState());
        stmt.bindLong(21, entity.getPurchaseType());
        stmt.bindLong(22, entity.getPriceId());
    }

    @Override
    protected void attachEntity(Publication entity) {
        super.attachEntity(entity);
        // The session stored in this DAO is null when the one-argument constructor built it, in
        // which case the entity receives null.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column. With offset 3, as when this table's columns start fourth in a
        // joined result, the id comes from cursor column 3. A NULL id gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Publication readEntity(Cursor cursor, int offset) {
        // Builds a new instance from columns offset to offset + 21 in Properties order. Each
        // nullable column is checked with isNull so NULL becomes a null field, while the primitive
        // columns are read directly. Booleans use getShort(...) != 0, so a stored 1 reads as true
        // and 0 as false.
        Publication entity = new Publication( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // recordId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // modificationDate
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // deletedLogical
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // productIdentifier
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // titleRecordId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // tagIds
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // version
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // downloadedVersion
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)), // releaseDate
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isFree
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // isVisible
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0, // isSandbox
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // coverURL
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // previewURLsJson
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16), // sizeInBytes
            cursor.isNull(offset + 17) ? null : new java.util.Date(cursor.getLong(offset + 17)), // lastReadDate
            cursor.isNull(offset + 18) ? null : new java.util.Date(cursor.getLong(offset + 18)), // downloadDate
            cursor.getInt(offset + 19), // downloadState
            cursor.getInt(offset + 20), // purchaseType
            cursor.getLong(offset + 21) // priceId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Publication entity, int offset) {
        // Overwrites every field of an existing instance with the same column mapping as the
        // constructor path, so fields whose column is NULL are set to null instead of being kept.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.getLong(offset + 1));
        entity.setModificationDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDeletedLogical(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setProductIdentifier(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTitleRecordId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setTagIds(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setVersion(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setDownloadedVersion(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setReleaseDate(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
        entity.setIsFree(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setIsVisible(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setIsSandbox(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setCoverURL(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setPreviewURLsJson(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setSizeInBytes(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
        entity.setLastReadDate(cursor.isNull(offset + 17) ? null : new java.util.Date(cursor.getLong(offset + 17)));
        entity.setDownloadDate(cursor.isNull(offset + 18) ? null : new java.util.Date(cursor.getLong(offset + 18)));
        // No isNull check here, matching the NOT NULL constraint on the last three columns.
        entity.setDownloadState(cursor.getInt(offset + 19));
        entity.setPurchaseType(cursor.getInt(offset + 20));
        entity.setPriceId(cursor.getLong(offset + 21));
    }

    @Override
    protected Long updateKeyAfterInsert(Publication entity, long rowId) {
        // After an insert, copies the SQLite row id into the entity and returns it as the key,
        // which works because _ID is the rowid alias.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Publication entity) {
        // A null entity yields a null key rather than an exception; an entity whose id is unset
        // also yields null.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows AbstractDao updates of existing rows.
        return true;
    }
}
