/*
 * Holds the single synced device record and its sandbox flag, mapped to the DEVICE table by
 * DeviceDao. The sync fills it through updateWithJSONObject, and the static identifiers tell it to
 * treat the record as an element named "device" rather than a collection.
 */
package com.brisanor.android.lcmn.models.database;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device record of the sync (element "device"); tells whether this installation is a sandbox.
 */
public class Device extends BasicSyncEntity {

    /**
     * Local row key; it stays null until an insert, when DeviceDao.updateKeyAfterInsert sets it to
     * the new row id.
     */
    private Long id;
    /**
     * Record id of the sync; the column is NOT NULL, so the primitive default 0 is stored when
     * none was set.
     */
    private long recordId;
    private java.util.Date modificationDate;
    /** A new record is not deleted (the stores select DELETED_LOGICAL = 0). */
    private Boolean deletedLogical = false;
    /**
     * Null until the sync or a stored row supplies it; a null is stored as SQL NULL.
     */
    private Boolean isSandbox;

    public Device() {
    }

    public Device(Long id) {
        this.id = id;
    }

    public Device(Long id, long recordId, java.util.Date modificationDate, Boolean deletedLogical, Boolean isSandbox) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.isSandbox = isSandbox;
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

    public Boolean getIsSandbox() {
        return isSandbox;
    }

    public void setIsSandbox(Boolean isSandbox) {
        this.isSandbox = isSandbox;
    }

    /**
     * Reads only isSandbox and leaves it unchanged when the key is absent; it returns TRUE
     * whatever the input, and a non-boolean value makes getBoolean throw JSONException.
     */
    @Override
    public Boolean updateWithJSONObject(JSONObject jsonObject, DaoSession session) throws JSONException {
        if (jsonObject.has("isSandbox")) {
            this.isSandbox = jsonObject.getBoolean("isSandbox");
        }
        return Boolean.TRUE;
    }

    /**
     * DAO of the readable session of LibraryPersistentStore, as ApplicationConfiguration does.
     */
    public static DeviceDao getDao() {
        // Looks the store up through the manager singleton on every call, so it needs the manager
        // set up first.
        LibraryPersistentStore persistentStore = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class);
        return persistentStore.getReadableSession().getDeviceDao();
    }

    /**
     * Null here and "device" as the element name; Publication sets the two the other way round.
     */
    public static String getSyncCollectionIdentifier() {
        return null;
    }

    public static String getSyncElementIdentifier() {
        return "device";
    }
}
