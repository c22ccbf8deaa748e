package com.brisanor.android.lcmn.models.database;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;

/**
 * The store price of a publication or a subscription (the formatted text the store gives).
 * isDirty marks a price to be asked from the store again.
 */
public class Price {

    private Long id;
    private String value;
    private Boolean isDirty;
    private Long publicationId;
    private Long subscriptionId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PriceDao myDao;

    private Publication publication;
    private Long publication__resolvedKey;

    private Subscription subscription;
    private Long subscription__resolvedKey;

    public Price() {
    }

    public Price(Long id) {
        this.id = id;
    }

    public Price(Long id, String value, Boolean isDirty, Long publicationId, Long subscriptionId) {
        this.id = id;
        this.value = value;
        this.isDirty = isDirty;
        this.publicationId = publicationId;
        this.subscriptionId = subscriptionId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Boolean getIsDirty() {
        return isDirty;
    }

    public void setIsDirty(Boolean isDirty) {
        this.isDirty = isDirty;
    }

    public Long getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(Long publicationId) {
        this.publicationId = publicationId;
    }

    public Long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /** To-one relationship, resolved on first access. */
    public Publication getPublication() {
        Long __key = this.publicationId;
        if (publication__resolvedKey == null || !publication__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PublicationDao targetDao = daoSession.getPublicationDao();
            Publication publicationNew = targetDao.load(__key);
            synchronized (this) {
                publication = publicationNew;
                publication__resolvedKey = __key;
            }
        }
        return publication;
    }

    public void setPublication(Publication publication) {
        synchronized (this) {
            this.publication = publication;
            publicationId = publication == null ? null : publication.getId();
            publication__resolvedKey = publicationId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Subscription getSubscription() {
        Long __key = this.subscriptionId;
        if (subscription__resolvedKey == null || !subscription__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SubscriptionDao targetDao = daoSession.getSubscriptionDao();
            Subscription subscriptionNew = targetDao.load(__key);
            synchronized (this) {
                subscription = subscriptionNew;
                subscription__resolvedKey = __key;
            }
        }
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        synchronized (this) {
            this.subscription = subscription;
            subscriptionId = subscription == null ? null : subscription.getId();
            subscription__resolvedKey = subscriptionId;
        }
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPriceDao() : null;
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
