package com.brisanor.android.lcmn.models.database;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Superclass of every entity filled by the sync. The sync engine sets recordId, modificationDate
 * and deletedLogical itself, then lets the entity read its own fields from the record's JSON.
 * Each subclass also has the statics getDao(), getSyncElementIdentifier() and
 * getSyncCollectionIdentifier() (exactly one of the two identifiers is non-null).
 */
public abstract class BasicSyncEntity {

    public abstract long getRecordId();

    public abstract void setRecordId(long recordId);

    public abstract java.util.Date getModificationDate();

    public abstract void setModificationDate(java.util.Date modificationDate);

    public abstract Boolean getDeletedLogical();

    public abstract void setDeletedLogical(Boolean deletedLogical);

    /**
     * Partial update: a key missing from the JSON leaves its field unchanged.
     *
     * @return Boolean.TRUE; failures are reported by the JSONException
     */
    public abstract Boolean updateWithJSONObject(JSONObject jsonObject, DaoSession session) throws JSONException;
}
