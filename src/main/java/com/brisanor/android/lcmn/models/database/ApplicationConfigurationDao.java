/*
 * Maps the ApplicationConfiguration entity to the APPLICATION_CONFIGURATION table of 29 columns,
 * for the AbstractDao base class that runs inserts, updates and queries. Four things describe one
 * and the same column list: the Properties ordinals, the column order in createTable, the 1-based
 * bind indexes in bindValues and the cursor offsets in both readEntity methods. A field that is
 * added or moved must change in all four in step. A null field becomes SQL NULL, dates are stored
 * as epoch milliseconds and Booleans as 1 or 0. Only recordId is required.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "APPLICATION_CONFIGURATION" (entity ApplicationConfiguration).
 */
public class ApplicationConfigurationDao extends AbstractDao<ApplicationConfiguration, Long> {

    /**
     * The same name is quoted inside createTable and dropTable. Those strings do not read this
     * constant, so a rename must touch all three places.
     */
    public static final String TABLENAME = "APPLICATION_CONFIGURATION";

    /**
     * Properties of entity ApplicationConfiguration.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the zero-based column position. It is the cursor offset added in
         * readEntity and one less than the bind index in bindValues. Id is the only property
         * flagged as primary key, and its Long type lets a new entity carry null until it is
         * inserted.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_ID");
        /**
         * This is a primitive long, so it can never be null, which matches the NOT NULL column and
         * the unconditional bind.
         */
        public final static Property RecordId = new Property(1, long.class, "recordId", false, "RECORD_ID");
        /**
         * Stored as an INTEGER of milliseconds since the epoch, not as text.
         */
        public final static Property ModificationDate = new Property(2, java.util.Date.class, "modificationDate", false, "MODIFICATION_DATE");
        /**
         * This and the other Boolean columns are INTEGER in SQLite and hold 1, 0 or NULL for an
         * unset value.
         */
        public final static Property DeletedLogical = new Property(3, Boolean.class, "deletedLogical", false, "DELETED_LOGICAL");
        public final static Property FlurryKey = new Property(4, String.class, "flurryKey", false, "FLURRY_KEY");
        public final static Property GaKey = new Property(5, String.class, "gaKey", false, "GA_KEY");
        public final static Property GuestUsername = new Property(6, String.class, "guestUsername", false, "GUEST_USERNAME");
        public final static Property GuestPassword = new Property(7, String.class, "guestPassword", false, "GUEST_PASSWORD");
        public final static Property LoginActionButtonType = new Property(8, String.class, "loginActionButtonType", false, "LOGIN_ACTION_BUTTON_TYPE");
        public final static Property LoginActionButtonURL = new Property(9, String.class, "loginActionButtonURL", false, "LOGIN_ACTION_BUTTON_URL");
        public final static Property TourAtFirstLaunch = new Property(10, Boolean.class, "tourAtFirstLaunch", false, "TOUR_AT_FIRST_LAUNCH");
        public final static Property ResourcesZipPath = new Property(11, String.class, "resourcesZipPath", false, "RESOURCES_ZIP_PATH");
        public final static Property HttpReferer = new Property(12, String.class, "httpReferer", false, "HTTP_REFERER");
        public final static Property ShareEmailBody = new Property(13, String.class, "shareEmailBody", false, "SHARE_EMAIL_BODY");
        public final static Property AppStoreApplicationURL = new Property(14, String.class, "appStoreApplicationURL", false, "APP_STORE_APPLICATION_URL");
        public final static Property IsWhitelabeled = new Property(15, Boolean.class, "isWhitelabeled", false, "IS_WHITELABELED");
        public final static Property FeedbackCustomEmail = new Property(16, String.class, "feedbackCustomEmail", false, "FEEDBACK_CUSTOM_EMAIL");
        public final static Property FeedbackEnabled = new Property(17, Boolean.class, "feedbackEnabled", false, "FEEDBACK_ENABLED");
        public final static Property CoverflowEnabled = new Property(18, Boolean.class, "coverflowEnabled", false, "COVERFLOW_ENABLED");
        public final static Property CreateAccountURL = new Property(19, String.class, "createAccountURL", false, "CREATE_ACCOUNT_URL");
        /**
         * Kept as plain TEXT; nothing in this class parses it.
         */
        public final static Property InfoXML = new Property(20, String.class, "infoXML", false, "INFO_XML");
        public final static Property LibraryBannerScript = new Property(21, String.class, "libraryBannerScript", false, "LIBRARY_BANNER_SCRIPT");
        public final static Property LoginServiceURL = new Property(22, String.class, "loginServiceURL", false, "LOGIN_SERVICE_URL");
        public final static Property MagazinePopoutBannerScript = new Property(23, String.class, "magazinePopoutBannerScript", false, "MAGAZINE_POPOUT_BANNER_SCRIPT");
        public final static Property SubscriptionIntervalsEnabled = new Property(24, Boolean.class, "subscriptionIntervalsEnabled", false, "SUBSCRIPTION_INTERVALS_ENABLED");
        /**
         * Apart from Id, this is the only Long property. It is read with getLong rather than
         * getShort, so the full 64-bit range survives the round trip.
         */
        public final static Property PianoServiceId = new Property(25, Long.class, "pianoServiceId", false, "PIANO_SERVICE_ID");
        public final static Property LoginTitle = new Property(26, String.class, "loginTitle", false, "LOGIN_TITLE");
        public final static Property PianoPublisherAID = new Property(27, String.class, "pianoPublisherAID", false, "PIANO_PUBLISHER_AID");
        /**
         * This is the last ordinal, 28. A new property would take ordinal 29 and need a matching
         * column, bind index 30 and cursor offset 29.
         */
        public final static Property PianoResourceID = new Property(28, String.class, "pianoResourceID", false, "PIANO_RESOURCE_ID");
    }

    public ApplicationConfigurationDao(DaoConfig config) {
        super(config);
    }

    /**
     * Unlike the config-only constructor, this one also hands the owning DaoSession to the base
     * class. DaoMaster.newSession builds such sessions from the configurations DaoMaster
     * registers.
     */
    public ApplicationConfigurationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Example: with ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS
        // "APPLICATION_CONFIGURATION" (...), which does nothing when the table is already present.
        // With false, an existing table makes execSQL throw.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _ID INTEGER PRIMARY KEY makes the column an alias of the SQLite rowid, so an insert with
        // no id bound gets a fresh key. Only RECORD_ID is NOT NULL; every other column accepts
        // NULL, and the nullable getters and the isNull checks in readEntity depend on that.
        db.execSQL("CREATE TABLE " + constraint + "\"APPLICATION_CONFIGURATION\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY ," + // 0: id
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 1: recordId
                "\"MODIFICATION_DATE\" INTEGER ," + // 2: modificationDate
                "\"DELETED_LOGICAL\" INTEGER ," + // 3: deletedLogical
                "\"FLURRY_KEY\" TEXT ," + // 4: flurryKey
                "\"GA_KEY\" TEXT ," + // 5: gaKey
                "\"GUEST_USERNAME\" TEXT ," + // 6: guestUsername
                "\"GUEST_PASSWORD\" TEXT ," + // 7: guestPassword
                "\"LOGIN_ACTION_BUTTON_TYPE\" TEXT ," + // 8: loginActionButtonType
                "\"LOGIN_ACTION_BUTTON_URL\" TEXT ," + // 9: loginActionButtonURL
                "\"TOUR_AT_FIRST_LAUNCH\" INTEGER ," + // 10: tourAtFirstLaunch
                "\"RESOURCES_ZIP_PATH\" TEXT ," + // 11: resourcesZipPath
                "\"HTTP_REFERER\" TEXT ," + // 12: httpReferer
                "\"SHARE_EMAIL_BODY\" TEXT ," + // 13: shareEmailBody
                "\"APP_STORE_APPLICATION_URL\" TEXT ," + // 14: appStoreApplicationURL
                "\"IS_WHITELABELED\" INTEGER ," + // 15: isWhitelabeled
                "\"FEEDBACK_CUSTOM_EMAIL\" TEXT ," + // 16: feedbackCustomEmail
                "\"FEEDBACK_ENABLED\" INTEGER ," + // 17: feedbackEnabled
                "\"COVERFLOW_ENABLED\" INTEGER ," + // 18: coverflowEnabled
                "\"CREATE_ACCOUNT_URL\" TEXT ," + // 19: createAccountURL
                "\"INFO_XML\" TEXT ," + // 20: infoXML
                "\"LIBRARY_BANNER_SCRIPT\" TEXT ," + // 21: libraryBannerScript
                "\"LOGIN_SERVICE_URL\" TEXT ," + // 22: loginServiceURL
                "\"MAGAZINE_POPOUT_BANNER_SCRIPT\" TEXT ," + // 23: magazinePopoutBannerScript
                "\"SUBSCRIPTION_INTERVALS_ENABLED\" INTEGER ," + // 24: subscriptionIntervalsEnabled
                "\"PIANO_SERVICE_ID\" INTEGER ," + // 25: pianoServiceId
                "\"LOGIN_TITLE\" TEXT ," + // 26: loginTitle
                "\"PIANO_PUBLISHER_AID\" TEXT ," + // 27: pianoPublisherAID
                "\"PIANO_RESOURCE_ID\" TEXT );"); // 28: pianoResourceID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes execSQL throw an SQLException; DevOpenHelper
        // passes true so a rebuild cannot fail on that.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APPLICATION_CONFIGURATION\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ApplicationConfiguration entity) {
        // A prepared statement may be reused across entities. Clearing it first makes every field
        // skipped below go in as NULL, instead of silently keeping the value bound for the
        // previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so SQLite assigns the next rowid, and
        // updateKeyAfterInsert then copies that value back onto the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The bind index is the property ordinal plus one, because SQLiteStatement parameters
        // start at 1 while cursor columns start at 0.
        stmt.bindLong(2, entity.getRecordId());

        java.util.Date modificationDate = entity.getModificationDate();
        if (modificationDate != null) {
            // The Date becomes epoch milliseconds, and readEntity reverses this with new
            // Date(long), so no time zone is stored or applied.
            stmt.bindLong(3, modificationDate.getTime());
        }

        Boolean deletedLogical = entity.getDeletedLogical();
        if (deletedLogical != null) {
            // Example: TRUE binds 1, FALSE binds 0, and null binds nothing so the column stays
            // NULL. All three states survive the round trip through readEntity.
            stmt.bindLong(4, deletedLogical ? 1L: 0L);
        }

        String flurryKey = entity.getFlurryKey();
        if (flurryKey != null) {
            stmt.bindString(5, flurryKey);
        }

        String gaKey = entity.getGaKey();
        if (gaKey != null) {
            stmt.bindString(6, gaKey);
        }

        String guestUsername = entity.getGuestUsername();
        if (guestUsername != null) {
            stmt.bindString(7, guestUsername);
        }

        String guestPassword = entity.getGuestPassword();
        if (guestPassword != null) {
            stmt.bindString(8, guestPassword);
        }

        String loginActionButtonType = entity.getLoginActionButtonType();
        if (loginActionButtonType != null) {
            stmt.bindString(9, loginActionButtonType);
        }

        String loginActionButtonURL = entity.getLoginActionButtonURL();
        if (loginActionButtonURL != null) {
            stmt.bindString(10, loginActionButtonURL);
        }

        Boolean tourAtFirstLaunch = entity.getTourAtFirstLaunch();
        if (tourAtFirstLaunch != null) {
            stmt.bindLong(11, tourAtFirstLaunch ? 1L: 0L);
        }

        String resourcesZipPath = entity.getResourcesZipPath();
        if (resourcesZipPath != null) {
            stmt.bindString(12, resourcesZipPath);
        }

        String httpReferer = entity.getHttpReferer();
        if (httpReferer != null) {
            stmt.bindString(13, httpReferer);
        }

        String shareEmailBody = entity.getShareEmailBody();
        if (shareEmailBody != null) {
            stmt.bindString(14, shareEmailBody);
        }

        String appStoreApplicationURL = entity.getAppStoreApplicationURL();
        if (appStoreApplicationURL != null) {
            stmt.bindString(15, appStoreApplicationURL);
        }

        Boolean isWhitelabeled = entity.getIsWhitelabeled();
        if (isWhitelabeled != null) {
            stmt.bindLong(16, isWhitelabeled ? 1L: 0L);
        }

        String feedbackCustomEmail = entity.getFeedbackCustomEmail();
        if (feedbackCustomEmail != null) {
            stmt.bindString(17, feedbackCustomEmail);
        }

        Boolean feedbackEnabled = entity.getFeedbackEnabled();
        if (feedbackEnabled != null) {
            stmt.bindLong(18, feedbackEnabled ? 1L: 0L);
        }

        Boolean coverflowEnabled = entity.getCoverflowEnabled();
        if (coverflowEnabled != null) {
            stmt.bindLong(19, coverflowEnabled ? 1L: 0L);
        }

        String createAccountURL = entity.getCreateAccountURL();
        if (createAccountURL != null) {
            stmt.bindString(20, createAccountURL);
        }

        String infoXML = entity.getInfoXML();
        if (infoXML != null) {
            stmt.bindString(21, infoXML);
        }

        String libraryBannerScript = entity.getLibraryBannerScript();
        if (libraryBannerScript != null) {
            stmt.bindString(22, libraryBannerScript);
        }

        String loginServiceURL = entity.getLoginServiceURL();
        if (loginServiceURL != null) {
            stmt.bindString(23, loginServiceURL);
        }

        String magazinePopoutBannerScript = entity.getMagazinePopoutBannerScript();
        if (magazinePopoutBannerScript != null) {
            stmt.bindString(24, magazinePopoutBannerScript);
        }

        Boolean subscriptionIntervalsEnabled = entity.getSubscriptionIntervalsEnabled();
        if (subscriptionIntervalsEnabled != null) {
            stmt.bindLong(25, subscriptionIntervalsEnabled ? 1L: 0L);
        }

        Long pianoServiceId = entity.getPianoServiceId();
        if (pianoServiceId != null) {
            stmt.bindLong(26, pianoServiceId);
        }

        String loginTitle = entity.getLoginTitle();
        if (loginTitle != null) {
            stmt.bindString(27, loginTitle);
        }

        String pianoPublisherAID = entity.getPianoPublisherAID();
        if (pianoPublisherAID != null) {
            stmt.bindString(28, pianoPublisherAID);
        }

        String pianoResourceID = entity.getPianoResourceID();
        if (pianoResourceID != null) {
            // Index 29 is the last parameter, matching the 29 columns that createTable declares.
            stmt.bindString(29, pianoResourceID);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column. The offset is where this entity's columns begin in the
        // cursor, so the same code works when the row does not start at column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ApplicationConfiguration readEntity(Cursor cursor, int offset) {
        // The arguments must follow the parameter order of the entity's all-fields constructor.
        // Each nullable column is checked with isNull first, because getLong or getShort on a NULL
        // column returns 0 rather than null, which would turn an unset id or flag into a real
        // value.
        ApplicationConfiguration entity = new ApplicationConfiguration( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // recordId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // modificationDate
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // deletedLogical
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // flurryKey
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // gaKey
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // guestUsername
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // guestPassword
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // loginActionButtonType
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // loginActionButtonURL
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // tourAtFirstLaunch
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // resourcesZipPath
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // httpReferer
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // shareEmailBody
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // appStoreApplicationURL
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // isWhitelabeled
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // feedbackCustomEmail
            cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0, // feedbackEnabled
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0, // coverflowEnabled
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // createAccountURL
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // infoXML
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // libraryBannerScript
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // loginServiceURL
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // magazinePopoutBannerScript
            cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0, // subscriptionIntervalsEnabled
            cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25), // pianoServiceId
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // loginTitle
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // pianoPublisherAID
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28) // pianoResourceID
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ApplicationConfiguration entity, int offset) {
        // Fills an instance that already exists in place, overwriting every field. A NULL column
        // sets its field to null, which differs from the partial JSON update of BasicSyncEntity,
        // where a missing key leaves the field unchanged.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.getLong(offset + 1));
        // A NULL column yields a null Date, not a Date at the start of the epoch.
        entity.setModificationDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDeletedLogical(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setFlurryKey(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setGaKey(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setGuestUsername(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setGuestPassword(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLoginActionButtonType(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLoginActionButtonURL(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTourAtFirstLaunch(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setResourcesZipPath(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setHttpReferer(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setShareEmailBody(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setAppStoreApplicationURL(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setIsWhitelabeled(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setFeedbackCustomEmail(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setFeedbackEnabled(cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0);
        entity.setCoverflowEnabled(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setCreateAccountURL(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setInfoXML(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setLibraryBannerScript(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setLoginServiceURL(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setMagazinePopoutBannerScript(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setSubscriptionIntervalsEnabled(cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0);
        // getLong rather than getShort, so values outside the short range are not truncated.
        entity.setPianoServiceId(cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25));
        entity.setLoginTitle(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setPianoPublisherAID(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setPianoResourceID(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
    }

    @Override
    protected Long updateKeyAfterInsert(ApplicationConfiguration entity, long rowId) {
        // rowId is the row id that SQLite returns for the insert. Because _ID aliases the rowid,
        // it equals the primary key, so storing it gives the entity its key for later updates and
        // deletes.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ApplicationConfiguration entity) {
        // Returns null for a null entity and also for an entity not yet inserted, whose id is
        // still null.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class that rows of this entity may be updated by key after
        // they are inserted.
        return true;
    }
}
