package com.brisanor.android.lcmn.models.database;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;

/**
 * A subscription: a market one synced in the collection "subscriptions", or the PRINT/PIANO one
 * created at login. FK_PRICE_ID is 0 when it has no price.
 */
public class Subscription extends BasicSyncEntity {

    private Long id;
    private long recordId;
    private java.util.Date modificationDate;
    /** A new record is not deleted (the stores select DELETED_LOGICAL = 0). */
    private Boolean deletedLogical = false;
    private String name;
    private String productIdentifier;
    private int type;
    private Boolean clearedForSale;
    private long priceId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SubscriptionDao myDao;

    private Price price;
    private Long price__resolvedKey;

    private List<SubscriptionInterval> intervals;

    public Subscription() {
    }

    public Subscription(Long id) {
        this.id = id;
    }

    public Subscription(Long id, long recordId, java.util.Date modificationDate, Boolean deletedLogical, String name, String productIdentifier, int type, Boolean clearedForSale, long priceId) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.name = name;
        this.productIdentifier = productIdentifier;
        this.type = type;
        this.clearedForSale = clearedForSale;
        this.priceId = priceId;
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

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Boolean getClearedForSale() {
        return clearedForSale;
    }

    public void setClearedForSale(Boolean clearedForSale) {
        this.clearedForSale = clearedForSale;
    }

    public long getPriceId() {
        return priceId;
    }

    public void setPriceId(long priceId) {
        this.priceId = priceId;
    }

    /** null for an unknown type code. */
    public SubscriptionType getTypeEnum() {
        return SubscriptionType.fromInt(type);
    }

    public void setTypeEnum(SubscriptionType typeEnum) {
        this.type = typeEnum.toInt();
    }

    /** To-one relationship, resolved on first access. */
    public Price getPrice() {
        long __key = this.priceId;
        if (price__resolvedKey == null || !price__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PriceDao targetDao = daoSession.getPriceDao();
            Price priceNew = targetDao.load(__key);
            synchronized (this) {
                price = priceNew;
                price__resolvedKey = __key;
            }
        }
        return price;
    }

    /** null stores 0 in FK_PRICE_ID, the value meaning "no price". */
    public void setPrice(Price price) {
        synchronized (this) {
            this.price = price;
            priceId = price == null ? 0L : price.getId();
            price__resolvedKey = priceId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<SubscriptionInterval> getIntervals() {
        if (intervals == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SubscriptionIntervalDao targetDao = daoSession.getSubscriptionIntervalDao();
            List<SubscriptionInterval> intervalsNew = targetDao._querySubscription_Intervals(id);
            synchronized (this) {
                if (intervals == null) {
                    intervals = intervalsNew;
                }
            }
        }
        return intervals;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetIntervals() {
        intervals = null;
    }

    /**
     * Creates an interval of this (stored) subscription, inserts it and adds it to the loaded
     * intervals.
     */
    public SubscriptionInterval addSubscriptionInterval(Date notValidBefore, Date notValidAfter) {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        SubscriptionInterval interval = new SubscriptionInterval();
        interval.setNotValidBefore(notValidBefore);
        interval.setNotValidAfter(notValidAfter);
        interval.setSubscription(this);
        daoSession.getSubscriptionIntervalDao().insert(interval);
        synchronized (this) {
            if (intervals != null) {
                intervals.add(interval);
            }
        }
        return interval;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getSubscriptionDao() : null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    @Override
    public Boolean updateWithJSONObject(JSONObject jsonObject, DaoSession session) throws JSONException {
        if (jsonObject.has("name")) {
            this.name = jsonObject.getString("name");
        }
        if (jsonObject.has("productIdentifier")) {
            this.productIdentifier = jsonObject.getString("productIdentifier");
        }
        if (jsonObject.has("type")) {
            this.type = jsonObject.getInt("type");
        }
        if (jsonObject.has("clearedForSale")) {
            this.clearedForSale = jsonObject.getBoolean("clearedForSale");
        }
        return Boolean.TRUE;
    }

    /**
     * DAO of the readable session of LibraryPersistentStore, as ApplicationConfiguration does.
     */
    public static SubscriptionDao getDao() {
        LibraryPersistentStore persistentStore = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class);
        return persistentStore.getReadableSession().getSubscriptionDao();
    }

    public static String getSyncCollectionIdentifier() {
        return "subscriptions";
    }

    public static String getSyncElementIdentifier() {
        return null;
    }
}
