/*
 * Reads and writes subscription data through greenDAO sessions taken from the
 * LibraryPersistentStore entity of the LibraryCpgManager singleton, and keeps one banner image on
 * the device. Lookups find subscriptions by product identifier or type, list market subscriptions
 * cleared for sale, find the interval active at a given time, and pick subscriptions whose price
 * needs refreshing. createSubscriptionIfDoesNotExists builds on getSubscription, so a type gets a
 * new row only when the lookup finds none. The banner is written by a background task and read
 * back synchronously, and both sides use the same internal file name.
 */
package com.brisanor.android.lcmn.stores;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.managers.AbstractCpgManager;
import com.brisanor.android.cmn.utils.ImageSaver;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.SubscriptionDao;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.models.database.SubscriptionIntervalDao;
import com.brisanor.android.lcmn.models.database.SubscriptionType;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

public class SubscriptionStore extends AbstractEntity {

    public SubscriptionStore(IAbstractEntityProvider provider) {
        super(provider);
    }

    /**
     * Convenience overload that uses the shared readable session; see the two-argument form for
     * how the match is picked.
     */
    public Subscription getSubscriptionWithProductIdentifier(final String productIdentifier) {
        final DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession();
        return this.getSubscriptionWithProductIdentifier(productIdentifier, session);
    }

    public Subscription getSubscriptionWithProductIdentifier(final String productIdentifier, DaoSession session) {
        // limit(1) with no ordering means that, when several rows share the identifier, whichever
        // row the database yields first is returned; an empty result gives null.
        List<Subscription> list = session.getSubscriptionDao().queryBuilder().where(SubscriptionDao.Properties.ProductIdentifier.eq(productIdentifier)).limit(1).list();
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Decodes the Base64 banner image and saves it in the background.
     *
     * @param bannerImageBase64 Base64 encoded image data
     */
    public void storeSubscriptionBannerImage(String bannerImageBase64){
        // Runs only when the provider is an AbstractCpgManager; otherwise the call does nothing.
        // The context comes from the singleton, not from the provider.
        if( this.getProvider() instanceof AbstractCpgManager){
            final Context context = LibraryCpgManager.getInstance().getApplicationContext();
            final StoreSubscriptionBannerImageTask task = new StoreSubscriptionBannerImageTask(context);
            // execute returns at once and the task's Boolean result is not reported back, so a
            // readSubscriptionBannerImage call made right after this can still see the previous
            // file.
            task.execute(bannerImageBase64);
        }
    }

    /**
     * A non-static inner class, so each task keeps a reference to its SubscriptionStore for as
     * long as it runs.
     */
    private class StoreSubscriptionBannerImageTask extends AsyncTask<String, Void, Boolean> {

        private Context context = null;

        public StoreSubscriptionBannerImageTask(Context context) {
            this.context = context;
        }

        /**
         *
         * @param params Base64 encoded image data as the first element
         * @return true if the image was saved
         */
        @Override
        protected Boolean doInBackground(String... params) {

            // Validate param
            if( params == null ){
                return false;
            }
            if( params.length <= 0 ){
                return false;
            }
            // Only the first argument is used; any further elements are ignored.
            String bannerImageBase64 = params[0];

            // Validate String
            if( bannerImageBase64 == null || bannerImageBase64.equals("null"))
            {
                // The literal text "null" is rejected in the same way as a null reference.
                return false;
            } else if( bannerImageBase64.isEmpty() ) {
                return false;
            }

            // Malformed Base64 makes decode throw IllegalArgumentException; nothing is saved then.
            byte[] data;
            try {
                data = Base64.decode(bannerImageBase64, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                return false;
            }
            // BitmapFactory returns null when the bytes are not a decodable image; that value is
            // passed to save unchanged.
            Bitmap bitmapImage = BitmapFactory.decodeByteArray(data, 0, data.length);

            //SaveImage
            ImageSaver imageSaver = new ImageSaver(context).setExternal(false).setFileName("subscription_banner.png");
            return imageSaver.save(bitmapImage);
        }
    }

    public Bitmap readSubscriptionBannerImage(){
        if( this.getProvider() instanceof AbstractCpgManager){
            final Context context = LibraryCpgManager.getInstance().getApplicationContext();
            //ReadImage
            ImageSaver imageSaver = new ImageSaver(context).setExternal(false).setFileName("subscription_banner.png");
            return imageSaver.load();
        }
        // Returns null without touching storage when the provider is not an AbstractCpgManager,
        // the same condition that guards the store.
        return null;
    }

    /**
     * Unlike getSubscriptionWithProductIdentifier, returns every matching row; it yields an empty
     * list when none match.
     */
    public List<Subscription> getAllSubscriptionsWithProductIdentifier(final String productIdentifier, DaoSession session) {
        return session.getSubscriptionDao().queryBuilder().where(SubscriptionDao.Properties.ProductIdentifier.eq(productIdentifier)).list();
    }

    public void updateSubscriptionsInTransaction(List<Subscription> subscriptions, DaoSession session) {
        // updateInTx writes the whole list in one transaction, so the updates are applied
        // together.
        session.getSubscriptionDao().updateInTx(subscriptions);
    }

    public Subscription getPrintSubscription() {
        return this.getSubscription(SubscriptionType.PRINT);
    }

    public Subscription getPianoSubscription() {
        return this.getSubscription(SubscriptionType.PIANO);
    }

    public Subscription getSubscription(SubscriptionType type) {
        final DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession();
        // type.toInt() is the stored column value. The first row of that type, in no set order, is
        // returned, or null if there is none.
        List<Subscription> list = session.getSubscriptionDao().queryBuilder().where(SubscriptionDao.Properties.Type.eq(type.toInt())).limit(1).list();
        return list.size() > 0 ? list.get(0) : null;
    }

    public Subscription createPrintSubscriptionIfDoesNotExists() {
        return createSubscriptionIfDoesNotExists(SubscriptionType.PRINT);
    }

    public Subscription createPianoSubscriptionIfDoesNotExists() {
        return createSubscriptionIfDoesNotExists(SubscriptionType.PIANO);
    }

    /**
     * The lookup uses the readable session and the insert uses the writable one. An existing row
     * is returned unchanged; otherwise the new entity is returned after insert.
     */
    public Subscription createSubscriptionIfDoesNotExists(SubscriptionType type) {
        Subscription subscription = this.getSubscription(type);
        if (subscription == null) {
            subscription = new Subscription();
            subscription.setTypeEnum(type);
            final DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession();
            final SubscriptionDao dao = session.getSubscriptionDao();
            dao.insert(subscription);
            dao.update(subscription);
        }
        return subscription;
    }

    public long getCountOfMarketSubscriptionsClearedForSale()
    {
        return getQueryBuilderForMarketSubscriptionsClearedForSale().count();
    }

    public List<Subscription> getMarketSubscriptionsClearedForSale()
    {
        return getQueryBuilderForMarketSubscriptionsClearedForSale().list();
    }

    /**
     * Shared by the count and list methods so both apply the same filter. The where arguments are
     * combined with AND: any type except PRINT, ClearedForSale true, DeletedLogical false.
     */
    private QueryBuilder<Subscription> getQueryBuilderForMarketSubscriptionsClearedForSale()
    {
        final DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession();
        final QueryBuilder<Subscription> builder = session.getSubscriptionDao().queryBuilder();
        builder.where(
                SubscriptionDao.Properties.Type.notEq(SubscriptionType.PRINT.toInt()),
                SubscriptionDao.Properties.ClearedForSale.eq(true),
                SubscriptionDao.Properties.DeletedLogical.eq(false)
        );
        return builder;
    }

    public SubscriptionInterval getActiveSubscriptionIntervalForDate(final Date date) {
        final DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession();
        QueryBuilder<SubscriptionInterval> builder = session.getSubscriptionIntervalDao().queryBuilder();
        // Both bounds are inclusive. An interval whose NotValidAfter equals date exactly still
        // counts as active; only the first match, in no set order, is returned.
        builder.where(
            SubscriptionIntervalDao.Properties.NotValidBefore.le(date),
            SubscriptionIntervalDao.Properties.NotValidAfter.ge(date)
        );
        builder.limit(1);
        List<SubscriptionInterval> intervals = builder.list();
        return (intervals.isEmpty() == false) ? intervals.get(0) : null;
    }

    public boolean hasActiveSubscription() {
        // Uses the current device time.
        return this.getActiveSubscriptionIntervalForDate(new Date()) != null;
    }

    public List<Subscription> getSubscriptionsForPriceUpdate(){

        DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession();

        // greenDAO appends this text to its own SELECT over the subscription table aliased T.
        // Types are compared by their int values, ONE_WEEK through ONE_YEAR inclusive. A row is
        // picked when it has no price link (FK_PRICE_ID 0) or its price is marked dirty, and at
        // most 100 rows come back per call.
        String rawRequest = "LEFT JOIN PRICE P ON T.FK_PRICE_ID = P._ID" +
                " WHERE (T.TYPE >= " + SubscriptionType.ONE_WEEK.toInt() + ")" +
                " AND (T.TYPE <= " + SubscriptionType.ONE_YEAR.toInt() + ")" +
                " AND ((T.FK_PRICE_ID = 0) OR (P.IS_DIRTY = 1))" +
                " LIMIT 100";

        Query<Subscription> qb = session.getSubscriptionDao().queryRawCreate(rawRequest);

        return qb.list();
    }


    /**
     * Delegates to deleteAllSubscriptionIntervalsByType with PRINT and returns the same result.
     */
    public boolean deleteAllSubscriptionIntervalsBecauseWeDidNotFoundAnyPurchasedSubscriptionWhenRestoringHACK() {
        return this.deleteAllSubscriptionIntervalsByType(SubscriptionType.PRINT);
    }

    /**
     * Removes only the intervals of subscriptions of type t; the Subscription rows remain. Returns
     * true when at least one subscription of that type exists, even if it had no intervals.
     */
    public boolean deleteAllSubscriptionIntervalsByType(final SubscriptionType t) {
        final DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession();
        List<Subscription> subscriptions = session.getSubscriptionDao().queryBuilder().where(SubscriptionDao.Properties.Type.eq(t.toInt())).list();
        return this.deleteSubscriptions(subscriptions, session.getSubscriptionIntervalDao());
    }

    public void deleteAllMarketSubscriptions() {
        final DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession();
        // deleteAll removes every Subscription row of every type; this method does not delete
        // intervals.
        session.getSubscriptionDao().deleteAll();
    }


    private boolean deleteSubscriptions(List<Subscription> subscriptions, SubscriptionIntervalDao dao){
        if( subscriptions != null && !subscriptions.isEmpty()) {
            for (Subscription subscription : subscriptions) {
                List<SubscriptionInterval> intervals = subscription.getIntervals();
                dao.deleteInTx(intervals);
                // resetIntervals drops the entity's cached interval list, so a later getIntervals
                // does not hand back the rows just deleted.
                subscription.resetIntervals();
            }
            return true;
        } else {
            return false;
        }
    }
}
