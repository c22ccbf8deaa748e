/*
 * Holds one stored validity period of a subscription: two optional dates, a purchase type kept as
 * an int code, an optional billing transaction identifier and the id of the owning Subscription.
 * SubscriptionIntervalDao writes these fields to its table, reads them back and hands each entity
 * it attaches its DaoSession through __setDaoSession. That session lets getSubscription load the
 * owner lazily and cache it against the key it was loaded for, while delete, update and refresh
 * pass the entity to the interval DAO. An instance built with new has no session, so those calls
 * throw DaoException until the entity is attached.
 */
package com.brisanor.android.lcmn.models.database;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;

/**
 * A period in which a subscription is valid; both bounds are inclusive.
 */
public class SubscriptionInterval {

    /**
     * Null until the row is inserted; the DAO then sets the row id the database assigned.
     */
    private Long id;
    /**
     * May be null because the column is nullable; the DAO stores the date as milliseconds since
     * the epoch.
     */
    private java.util.Date notValidBefore;
    private java.util.Date notValidAfter;
    /**
     * Raw code of a PurchaseType; getPurchaseTypeEnum and setPurchaseTypeEnum convert it.
     */
    private int purchaseType;
    private String billingTransactionIdentifier;
    /**
     * Foreign key to Subscription, stored in the NOT NULL column FK_SUBSCRIPTION_ID, hence a
     * primitive.
     */
    private long subscriptionId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SubscriptionIntervalDao myDao;

    /**
     * Cached owner, valid only while subscription__resolvedKey equals subscriptionId.
     */
    private Subscription subscription;
    /**
     * Key the cached owner was loaded for; null until the first resolve or setSubscription.
     */
    private Long subscription__resolvedKey;

    public SubscriptionInterval() {
    }

    public SubscriptionInterval(Long id) {
        this.id = id;
    }

    /**
     * Full constructor; SubscriptionIntervalDao.readEntity calls it with the columns in table
     * order.
     */
    public SubscriptionInterval(Long id, java.util.Date notValidBefore, java.util.Date notValidAfter, int purchaseType, String billingTransactionIdentifier, long subscriptionId) {
        this.id = id;
        this.notValidBefore = notValidBefore;
        this.notValidAfter = notValidAfter;
        this.purchaseType = purchaseType;
        this.billingTransactionIdentifier = billingTransactionIdentifier;
        this.subscriptionId = subscriptionId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getNotValidBefore() {
        return notValidBefore;
    }

    public void setNotValidBefore(java.util.Date notValidBefore) {
        this.notValidBefore = notValidBefore;
    }

    public java.util.Date getNotValidAfter() {
        return notValidAfter;
    }

    public void setNotValidAfter(java.util.Date notValidAfter) {
        this.notValidAfter = notValidAfter;
    }

    public int getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(int purchaseType) {
        this.purchaseType = purchaseType;
    }

    public String getBillingTransactionIdentifier() {
        return billingTransactionIdentifier;
    }

    public void setBillingTransactionIdentifier(String billingTransactionIdentifier) {
        this.billingTransactionIdentifier = billingTransactionIdentifier;
    }

    public long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /** Never null: NONE by default. */
    public PurchaseType getPurchaseTypeEnum() {
        return PurchaseType.fromInt(purchaseType);
    }

    public void setPurchaseTypeEnum(PurchaseType purchaseTypeEnum) {
        // A null argument throws NullPointerException here.
        this.purchaseType = purchaseTypeEnum.toInt();
    }

    /** To-one relationship, resolved on first access. */
    public Subscription getSubscription() {
        // Example: with subscriptionId 7 the first call loads row 7 and records key 7; after
        // setSubscriptionId(9) the keys differ, so the next call loads row 9 instead of returning
        // the stale owner.
        long __key = this.subscriptionId;
        if (subscription__resolvedKey == null || !subscription__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SubscriptionDao targetDao = daoSession.getSubscriptionDao();
            // The load runs outside the lock, and only the two cache fields are written together
            // under it; if no Subscription row has this key, null is cached for it.
            Subscription subscriptionNew = targetDao.load(__key);
            synchronized (this) {
                subscription = subscriptionNew;
                subscription__resolvedKey = __key;
            }
        }
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        if (subscription == null) {
            throw new DaoException("To-one property 'subscriptionId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.subscription = subscription;
            // Keeps the foreign key and the cached key in step, so a later getSubscription returns
            // this object without a load.
            subscriptionId = subscription.getId();
            subscription__resolvedKey = subscriptionId;
        }
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Clearing the session also clears myDao, which makes delete, update and refresh throw.
        myDao = daoSession != null ? daoSession.getSubscriptionIntervalDao() : null;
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
}
