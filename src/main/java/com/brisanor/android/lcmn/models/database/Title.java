/*
 * Represents one title as a syncable record: a local row id, the record id, modification date and
 * logical delete flag that override BasicSyncEntity's accessors, and a name. updateWithJSONObject
 * copies the name from a synced JSON object; the static methods give TitleDao and the sync
 * identifiers, with no element identifier.
 */
package com.brisanor.android.lcmn.models.database;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A title (the series a publication belongs to), synced in the collection "titles".
 */
public class Title extends BasicSyncEntity {

    private Long id;
    /**
     * Primitive because the RECORD_ID column is NOT NULL.
     */
    private long recordId;
    private java.util.Date modificationDate;
    /** A new record is not deleted (the stores select DELETED_LOGICAL = 0). */
    private Boolean deletedLogical = false;
    private String name;

    public Title() {
    }

    public Title(Long id) {
        this.id = id;
    }

    /**
     * Used by TitleDao.readEntity; a null deletedLogical from the row replaces the false default.
     */
    public Title(Long id, long recordId, java.util.Date modificationDate, Boolean deletedLogical, String name) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.name = name;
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

    @Override
    public Boolean updateWithJSONObject(JSONObject jsonObject, DaoSession session) throws JSONException {
        // A JSON object without "name" leaves the name unchanged; the result is TRUE whenever no
        // exception is thrown.
        if (jsonObject.has("name")) {
            this.name = jsonObject.getString("name");
        }
        return Boolean.TRUE;
    }

    /**
     * DAO of the readable session of LibraryPersistentStore, as ApplicationConfiguration does.
     */
    public static TitleDao getDao() {
        // Resolves the store through the LibraryCpgManager singleton on every call.
        LibraryPersistentStore persistentStore = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class);
        return persistentStore.getReadableSession().getTitleDao();
    }

    public static String getSyncCollectionIdentifier() {
        return "titles";
    }

    public static String getSyncElementIdentifier() {
        return null;
    }
}
