/*
 * Queries, updates and deletes Publication rows through the library DAO session, and removes their
 * downloaded files through Publication.deleteStorredFiles. All queries go through the session
 * returned by getReadableSession, which LibraryPersistentStore also hands out for writes, so
 * updates and deletes here work through it.
 */
package com.brisanor.android.lcmn.stores;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDao;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.models.database.PurchaseType;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Store for publication rows and their downloaded files.
 */
public class PublicationStore extends AbstractEntity {

    /** Built-in tag ids of TagsStore. */
    private static final long TAG_ID_ALL = -100L;
    /**
     * The three negative ids cannot clash with tag record ids used in the LIKE match below.
     */
    private static final long TAG_ID_DOWNLOADED = -101L;
    private static final long TAG_ID_SANDBOX = -102L;

    public PublicationStore(IAbstractEntityProvider provider) {
        super(provider);
    }

    private DaoSession getSession() {
        return LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession();
    }

    /**
     * First publication with this product identifier, or null.
     */
    public Publication getPublicationWithProductIdentifier(String productIdentifier) {
        // With several matching rows, which one is returned depends on the database's row order,
        // because no ordering is given.
        List<Publication> list = getSession().getPublicationDao().queryBuilder()
                .where(PublicationDao.Properties.ProductIdentifier.eq(productIdentifier)).limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Uses the caller's session instead of getSession, so the caller chooses the session.
     */
    public List<Publication> getAllPublicationsWithProductIdentifier(String productIdentifier, DaoSession session) {
        return session.getPublicationDao().queryBuilder()
                .where(PublicationDao.Properties.ProductIdentifier.eq(productIdentifier)).list();
    }

    /**
     * The visible, not deleted publications shown under a tag, newest release first: null or -100
     * the non-sandbox ones, -101 the downloaded ones, -102 the sandbox ones, any other id the
     * non-sandbox ones carrying that tag record id.
     */
    public List<Publication> getAllPublicationsFromContentServer(Long tagId) {
        QueryBuilder<Publication> builder = getSession().getPublicationDao().queryBuilder();
        // Conditions passed to one where call are ANDed, and so is every later where or whereOr
        // block.
        builder.where(PublicationDao.Properties.DeletedLogical.eq(false), PublicationDao.Properties.IsVisible.eq(true));
        // tagId is a Long, so null is tested first; the following == then unboxes tagId and
        // compares numeric values, not object identity.
        if (tagId == null || tagId == TAG_ID_ALL) {
            // A null IS_SANDBOX counts as not sandbox, because SQL equality never matches NULL.
            builder.whereOr(PublicationDao.Properties.IsSandbox.eq(false), PublicationDao.Properties.IsSandbox.isNull());
        } else if (tagId == TAG_ID_DOWNLOADED) {
            // The downloaded view has no sandbox filter, so downloaded sandbox publications appear
            // here too.
            builder.where(PublicationDao.Properties.DownloadState.eq(PublicationDownloadState.FINISHED.toInt()));
        } else if (tagId == TAG_ID_SANDBOX) {
            builder.where(PublicationDao.Properties.IsSandbox.eq(true));
        } else {
            // This relies on TAG_IDS storing ids wrapped in commas: for tagId 7, ",3,7,12,"
            // matches but ",17," does not.
            builder.where(PublicationDao.Properties.TagIds.like("%," + tagId + ",%"));
            builder.whereOr(PublicationDao.Properties.IsSandbox.eq(false), PublicationDao.Properties.IsSandbox.isNull());
        }
        builder.orderDesc(PublicationDao.Properties.ReleaseDate);
        return builder.list();
    }

    public List<Publication> getDownloadedPublications() {
        return getSession().getPublicationDao().queryBuilder()
                .where(PublicationDao.Properties.DownloadState.eq(PublicationDownloadState.FINISHED.toInt())).list();
    }

    /**
     * Not free, not deleted publications that have no price (FK_PRICE_ID 0) or a dirty one.
     */
    public List<Publication> getPublicationsForPriceUpdate() {
        // T is the alias greenDAO gives the publication table in raw queries. The LEFT JOIN keeps
        // publications with no matching price row; for those, P.IS_DIRTY is NULL, so only
        // FK_PRICE_ID = 0 can select them.
        String rawRequest = "LEFT JOIN PRICE P ON T.FK_PRICE_ID = P._ID" +
                " WHERE (T.IS_FREE IS NULL OR T.IS_FREE = ?)" +
                " AND (T.DELETED_LOGICAL = ?)" +
                " AND ((T.FK_PRICE_ID = ?) OR (P.IS_DIRTY = ?))";
        // Binds, in order, IS_FREE = 0, DELETED_LOGICAL = 0, FK_PRICE_ID = 0 and IS_DIRTY = 1.
        return getSession().getPublicationDao().queryRawCreate(rawRequest, 0, 0, 0, 1).list();
    }

    /**
     * Called at logout: publications obtained through the login (external purchase, print or
     * Piano subscription) lose their purchase, and the downloaded ones their files.
     */
    public void cleanupPubsWhoWereNotLongerDownloaded() {
        List<Publication> publications = getSession().getPublicationDao().queryBuilder()
                .where(PublicationDao.Properties.PurchaseType.in(
                        PurchaseType.EXTERNAL_NON_CONSUMABLE.toInt(),
                        PurchaseType.EXTERNAL_SUBSCRIPTION.toInt(),
                        PurchaseType.PIANO_SUBSCRIPTION.toInt()))
                .list();
        for (Publication publication : publications) {
            // The purchase reset is written before any files are deleted, so it is kept even when
            // nothing is on disk.
            publication.setPurchaseTypeEnum(PurchaseType.NONE);
            publication.update();
            // Only FINISHED downloads have their files removed here.
            if (publication.getDownloadStateEnum() == PublicationDownloadState.FINISHED) {
                publication.deleteStorredFiles(null);
            }
        }
    }

    /**
     * Deletes the rows of logically deleted or hidden publications, after their files if they
     * have any.
     */
    public void deleteRemovedOrHiddenPublications() {
        QueryBuilder<Publication> builder = getSession().getPublicationDao().queryBuilder();
        // IS_VISIBLE != 1 is not true for NULL in SQL, so rows with no visibility value need the
        // separate isNull test.
        builder.whereOr(PublicationDao.Properties.DeletedLogical.eq(true), PublicationDao.Properties.IsVisible.notEq(true),
                PublicationDao.Properties.IsVisible.isNull());
        for (final Publication publication : builder.list()) {
            // The row is deleted only from onEnd, once file deletion reports its end; without a
            // storage folder it is deleted at once.
            if (new File(publication.getStorageRootPath()).exists()) {
                publication.deleteStorredFiles(new Publication.DeleteStoredFilesListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onEnd() {
                        publication.delete();
                    }
                });
            } else {
                publication.delete();
            }
        }
    }

    public void resetLastReadDateForDownloadedPublications() {
        List<Publication> publications = getDownloadedPublications();
        // One Date is shared, so every downloaded publication gets the same timestamp.
        Date now = new Date();
        for (Publication publication : publications) {
            publication.setLastReadDate(now);
        }
        // updateInTx writes all rows in a single transaction instead of one update per row.
        getSession().getPublicationDao().updateInTx(publications);
    }

    public void deleteStoredFilesOfPublication(Publication publication, Publication.DeleteStoredFilesListener listener) {
        publication.deleteStorredFiles(listener);
    }
}
