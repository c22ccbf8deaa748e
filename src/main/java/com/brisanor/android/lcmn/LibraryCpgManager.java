package com.brisanor.android.lcmn;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.brisanor.android.cmn.managers.AbstractCpgManager;
import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.cmn.network.NetworkRequest;
import com.brisanor.android.lcmn.billing.BillingStore;
import com.brisanor.android.lcmn.enums.AutomaticDeleteValue;
import com.brisanor.android.lcmn.events.BillingStoreFinishedInitialisatoinEvent;
import com.brisanor.android.lcmn.events.DownloadedPublicationUpdatedEvent;
import com.brisanor.android.lcmn.events.SyncEvent;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.BasicSyncEntity;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Device;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.Tag;
import com.brisanor.android.lcmn.models.database.Title;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import de.greenrobot.event.EventBus;

/**
 * The library's entity provider: syncs the database with the content server, cancels download
 * notifications and deletes publications not read within the period chosen in the settings.
 */
public class LibraryCpgManager extends AbstractCpgManager {

    private static final Logger logger = LoggerFactory.getLogger(LibraryCpgManager.class);

    /**
     * Synced entity classes, in the order their records are applied (tags and titles before the
     * publications that refer to them).
     */
    private static final List<Class<? extends BasicSyncEntity>> SYNC_CLASSES = List.of(
            Device.class, ApplicationConfiguration.class, Title.class, Tag.class,
            Subscription.class, Publication.class);

    public LibraryCpgManager(Context context) {
        super(context);
        EventBus.getDefault().register(this);
    }

    /**
     * Prices asked before the billing store was set up failed: asks again once it is.
     */
    public void onEventMainThread(BillingStoreFinishedInitialisatoinEvent event) {
        if (event.success) {
            updatePrices();
        }
    }

    /**
     * Outcome of a sync: the number of new or modified records and the downloaded publications the
     * server now has in a newer version.
     */
    private static class SyncResult {
        int changesCount;
        final List<Publication> updatedPublications = new ArrayList<>();
    }

    /**
     * Fetches the sync document and applies it in the background; posts SyncEvent on the main
     * thread when done (success false with 0 changes on any failure).
     */
    @Override
    public void performSync() {
        final String url = getApplicationContext().getString(R.string.content_server_url) + "/sync";
        new NetworkRequest() {
            @Override
            protected Object performRequest() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                try {
                    return applySyncDocument(new JSONObject(readResponse(connection)));
                } finally {
                    connection.disconnect();
                }
            }
        }.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
            @Override
            public void onSuccess(Object result) {
                SyncResult syncResult = (SyncResult) result;
                logger.info("Sync finished with {} changes", syncResult.changesCount);
                for (Publication publication : syncResult.updatedPublications) {
                    EventBus.getDefault().post(new DownloadedPublicationUpdatedEvent(publication));
                }
                EventBus.getDefault().post(new SyncEvent(true, syncResult.changesCount));
                updatePrices();
            }

            @Override
            public void onError(Exception e) {
                logger.warn("Sync failed", e);
                EventBus.getDefault().post(new SyncEvent(false, 0));
            }
        });
    }

    /**
     * Applies the sync document in one transaction on the writable session. Runs on the request's
     * background thread.
     */
    private SyncResult applySyncDocument(final JSONObject document) throws Exception {
        final DaoSession session = getEntity(LibraryPersistentStore.class).getWritableSession();
        final SyncResult result = new SyncResult();
        session.callInTx(() -> {
            for (Class<? extends BasicSyncEntity> cls : SYNC_CLASSES) {
                String element = (String) cls.getMethod("getSyncElementIdentifier").invoke(null);
                String collection = (String) cls.getMethod("getSyncCollectionIdentifier").invoke(null);
                if (element != null && document.has(element)) {
                    applyRecord(cls, document.getJSONObject(element), session, result);
                } else if (collection != null && document.has(collection)) {
                    JSONArray records = document.getJSONArray(collection);
                    for (int i = 0; i < records.length(); i++) {
                        applyRecord(cls, records.getJSONObject(i), session, result);
                    }
                }
            }
            return null;
        });
        return result;
    }

    /**
     * Creates or updates the record with the JSON's recordId. A new record, or one whose
     * modification date changed, counts as a change.
     */
    private <T extends BasicSyncEntity> void applyRecord(Class<T> cls, JSONObject json, DaoSession session,
                                                         SyncResult result) throws Exception {
        long recordId = json.getLong("recordId");
        Date modificationDate = new Date(json.getLong("modificationDate"));

        List<T> found = session.queryRaw(cls, "WHERE T.RECORD_ID = ?", String.valueOf(recordId));
        T entity = found.isEmpty() ? cls.getConstructor().newInstance() : found.get(0);
        if (found.isEmpty() || !Objects.equals(entity.getModificationDate(), modificationDate)) {
            result.changesCount++;
        }

        entity.setRecordId(recordId);
        entity.setModificationDate(modificationDate);
        entity.setDeletedLogical(json.optBoolean("deletedLogical", false));
        // A new record is inserted first, so it has its id (for its relations) while it reads its JSON.
        if (found.isEmpty()) {
            session.insert(entity);
        }
        entity.updateWithJSONObject(json, session);
        session.update(entity);

        if (entity instanceof Publication) {
            Publication publication = (Publication) entity;
            if (publication.getDownloadStateEnum() == PublicationDownloadState.FINISHED
                    && publication.getDownloadedVersion() != null
                    && publication.getVersion() > publication.getDownloadedVersion()) {
                result.updatedPublications.add(publication);
            }
        }
    }

    /**
     * Asks the billing store for the prices of publications and subscriptions that have none or a
     * dirty one. The billing store posts PricesUpdatedEvent when it has updated them.
     */
    private void updatePrices() {
        List<String> publicationIds = new ArrayList<>();
        for (Publication publication : getEntity(PublicationStore.class).getPublicationsForPriceUpdate()) {
            publicationIds.add(publication.getProductIdentifier());
        }
        List<String> subscriptionIds = new ArrayList<>();
        for (Subscription subscription : getEntity(SubscriptionStore.class).getSubscriptionsForPriceUpdate()) {
            subscriptionIds.add(subscription.getProductIdentifier());
        }

        BillingStore billingStore = getEntity(BillingStore.class);
        if (!publicationIds.isEmpty()) {
            billingStore.updateProductPrices(publicationIds, BillingStore.ProductPricesType.PUBS, null);
        }
        if (!subscriptionIds.isEmpty()) {
            billingStore.updateProductPrices(subscriptionIds, BillingStore.ProductPricesType.SUBS, null);
        }
    }

    /**
     * Cancels the download-finished notification, which PublicationDownloader posts under the
     * publication's id.
     */
    public void cancelNotificationRelevantToPublication(Publication publication) {
        NotificationManagerCompat.from(getApplicationContext()).cancel(publication.getId().intValue());
    }

    /**
     * Deletes the files of downloaded publications last read (or, never read, downloaded) before
     * the period chosen in the settings. NONE keeps everything.
     */
    public void performAutomaticDeletePublications() {
        AutomaticDeleteValue value = AutomaticDeleteValue.fromInt(
                getSharedPreferences().getInt("automatic_delete_value", AutomaticDeleteValue.NONE.toInt()));

        Calendar limit = Calendar.getInstance();
        switch (value) {
            case ONE_WEEK:
                limit.add(Calendar.DAY_OF_MONTH, -7);
                break;
            case ONE_MONTH:
                limit.add(Calendar.MONTH, -1);
                break;
            case TWO_MONTH:
                limit.add(Calendar.MONTH, -2);
                break;
            case THREE_MONTHS:
                limit.add(Calendar.MONTH, -3);
                break;
            case SIX_MONTHS:
                limit.add(Calendar.MONTH, -6);
                break;
            case ONE_YEAR:
                limit.add(Calendar.YEAR, -1);
                break;
            default:
                return;
        }

        for (Publication publication : getEntity(PublicationStore.class).getDownloadedPublications()) {
            Date used = publication.getLastReadDate() != null ? publication.getLastReadDate() : publication.getDownloadDate();
            if (used != null && used.before(limit.getTime())) {
                logger.info("Automatic delete of {}", publication.getName());
                publication.deleteStorredFiles(null);
            }
        }
    }
}
