/*
 * Represents one tag as a syncable record: a local row id; the record id, modification date and
 * logical delete flag that override BasicSyncEntity's accessors; and the tag's name, localization
 * key and order. updateWithJSONObject copies fields from a synced JSON object, and the static
 * methods give TagDao and the identifiers tags are synced under.
 */
package com.brisanor.android.lcmn.models.database;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tag grouping publications, synced in the collection "tags". TagsStore also makes built-in
 * tags with negative record ids that are never stored.
 */
public class Tag extends BasicSyncEntity {

    private Long id;
    /**
     * Primitive because the RECORD_ID column is NOT NULL.
     */
    private long recordId;
    private java.util.Date modificationDate;
    /** A new record is not deleted (the stores select DELETED_LOGICAL = 0). */
    private Boolean deletedLogical = false;
    private String name;
    private String localizationKey;
    /**
     * Nullable; a tag read from a row with no ORDER value keeps null.
     */
    private Integer order;

    public Tag() {
    }

    public Tag(Long id) {
        this.id = id;
    }

    /**
     * Full constructor used by TagDao.readEntity; the deletedLogical argument replaces the false
     * default, even when it is null.
     */
    public Tag(Long id, long recordId, java.util.Date modificationDate, Boolean deletedLogical, String name, String localizationKey, Integer order) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.name = name;
        this.localizationKey = localizationKey;
        this.order = order;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public long getRecordId() {
        return recordId;
    }

    @Override
    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public java.util.Date getModificationDate() {
        return modificationDate;
    }

    @Override
    public void setModificationDate(java.util.Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    @Override
    public Boolean getDeletedLogical() {
        return deletedLogical;
    }

    @Override
    public void setDeletedLogical(Boolean deletedLogical) {
        this.deletedLogical = deletedLogical;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalizationKey() {
        return localizationKey;
    }

    public void setLocalizationKey(String localizationKey) {
        this.localizationKey = localizationKey;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    @Override
    public Boolean updateWithJSONObject(JSONObject jsonObject, DaoSession session) throws JSONException {
        // Only keys present in the JSON change fields, so a partial object leaves the rest as they
        // were; the method returns TRUE whenever it does not throw.
        if (jsonObject.has("name")) {
            this.name = jsonObject.getString("name");
        }
        if (jsonObject.has("order")) {
            // getInt throws JSONException if the value cannot be read as an int, by which point
            // name may already have changed.
            this.order = jsonObject.getInt("order");
        }
        if (jsonObject.has("localizationKey")) {
            this.localizationKey = jsonObject.getString("localizationKey");
        }
        return Boolean.TRUE;
    }

    /**
     * DAO of the readable session of LibraryPersistentStore, as ApplicationConfiguration does.
     */
    public static TagDao getDao() {
        // Looks up the store through the LibraryCpgManager singleton on every call.
        LibraryPersistentStore persistentStore = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class);
        return persistentStore.getReadableSession().getTagDao();
    }

    public static String getSyncCollectionIdentifier() {
        return "tags";
    }

    public static String getSyncElementIdentifier() {
        return null;
    }
}
