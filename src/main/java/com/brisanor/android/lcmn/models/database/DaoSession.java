/*
 * Builds, over one SQLiteDatabase, one DAO for each of the eight entity tables, each on its own
 * clone of the shared DaoConfig with an identity scope of the type asked for. Each DAO is
 * registered under its entity class so the base session's generic entity calls can find it. The
 * getters hand out the same DAO instances for the session's whole life. clear() empties every
 * identity scope, so the next loads build fresh objects from the rows instead of returning cached
 * ones.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * The configs are kept after construction because clear() reaches each identity scope through
     * them.
     */
    private final DaoConfig applicationConfigurationDaoConfig;
    private final DaoConfig deviceDaoConfig;
    private final DaoConfig titleDaoConfig;
    private final DaoConfig tagDaoConfig;
    private final DaoConfig publicationDaoConfig;
    private final DaoConfig subscriptionDaoConfig;
    private final DaoConfig subscriptionIntervalDaoConfig;
    private final DaoConfig priceDaoConfig;

    /**
     * One DAO per entity, final and created once, so every caller of a getter shares its
     * statements and cache.
     */
    private final ApplicationConfigurationDao applicationConfigurationDao;
    private final DeviceDao deviceDao;
    private final TitleDao titleDao;
    private final TagDao tagDao;
    private final PublicationDao publicationDao;
    private final SubscriptionDao subscriptionDao;
    private final SubscriptionIntervalDao subscriptionIntervalDao;
    private final PriceDao priceDao;

    /**
     * daoConfigMap must hold a config for each of the eight DAO classes; a missing one makes get
     * return null and the clone call throws NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own config and identity scope, so two sessions built from
        // the same map do not share cached entities.
        applicationConfigurationDaoConfig = daoConfigMap.get(ApplicationConfigurationDao.class).clone();
        applicationConfigurationDaoConfig.initIdentityScope(type);

        deviceDaoConfig = daoConfigMap.get(DeviceDao.class).clone();
        deviceDaoConfig.initIdentityScope(type);

        titleDaoConfig = daoConfigMap.get(TitleDao.class).clone();
        titleDaoConfig.initIdentityScope(type);

        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(type);

        publicationDaoConfig = daoConfigMap.get(PublicationDao.class).clone();
        publicationDaoConfig.initIdentityScope(type);

        subscriptionDaoConfig = daoConfigMap.get(SubscriptionDao.class).clone();
        subscriptionDaoConfig.initIdentityScope(type);

        subscriptionIntervalDaoConfig = daoConfigMap.get(SubscriptionIntervalDao.class).clone();
        subscriptionIntervalDaoConfig.initIdentityScope(type);

        priceDaoConfig = daoConfigMap.get(PriceDao.class).clone();
        priceDaoConfig.initIdentityScope(type);

        // Each DAO receives this session so the entities it attaches, such as Price, can resolve
        // their relations through the session getters.
        applicationConfigurationDao = new ApplicationConfigurationDao(applicationConfigurationDaoConfig, this);
        deviceDao = new DeviceDao(deviceDaoConfig, this);
        titleDao = new TitleDao(titleDaoConfig, this);
        tagDao = new TagDao(tagDaoConfig, this);
        publicationDao = new PublicationDao(publicationDaoConfig, this);
        subscriptionDao = new SubscriptionDao(subscriptionDaoConfig, this);
        subscriptionIntervalDao = new SubscriptionIntervalDao(subscriptionIntervalDaoConfig, this);
        priceDao = new PriceDao(priceDaoConfig, this);

        // Registration maps the entity class to its DAO, which the base session looks up when it
        // is given an entity rather than a DAO.
        registerDao(ApplicationConfiguration.class, applicationConfigurationDao);
        registerDao(Device.class, deviceDao);
        registerDao(Title.class, titleDao);
        registerDao(Tag.class, tagDao);
        registerDao(Publication.class, publicationDao);
        registerDao(Subscription.class, subscriptionDao);
        registerDao(SubscriptionInterval.class, subscriptionIntervalDao);
        registerDao(Price.class, priceDao);
    }

    /**
     * Every config must hold an identity scope here; initIdentityScope sets none for
     * IdentityScopeType.None, and getIdentityScope would then return null.
     */
    public void clear() {
        applicationConfigurationDaoConfig.getIdentityScope().clear();
        deviceDaoConfig.getIdentityScope().clear();
        titleDaoConfig.getIdentityScope().clear();
        tagDaoConfig.getIdentityScope().clear();
        publicationDaoConfig.getIdentityScope().clear();
        subscriptionDaoConfig.getIdentityScope().clear();
        subscriptionIntervalDaoConfig.getIdentityScope().clear();
        priceDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the instance built in the constructor, never a new one.
     */
    public ApplicationConfigurationDao getApplicationConfigurationDao() {
        return applicationConfigurationDao;
    }

    public DeviceDao getDeviceDao() {
        return deviceDao;
    }

    public TitleDao getTitleDao() {
        return titleDao;
    }

    public TagDao getTagDao() {
        return tagDao;
    }

    public PublicationDao getPublicationDao() {
        return publicationDao;
    }

    public SubscriptionDao getSubscriptionDao() {
        return subscriptionDao;
    }

    public SubscriptionIntervalDao getSubscriptionIntervalDao() {
        return subscriptionIntervalDao;
    }

    public PriceDao getPriceDao() {
        return priceDao;
    }
}
