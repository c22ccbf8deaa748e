/*
 * Represents one synced publication: the catalogue fields filled by updateWithJSONObject, and
 * local-only fields for download, reading and purchase state that the sync never touches. The
 * title is found by querying titles on their record id, and the price is loaded by row id. Each
 * result is cached with the key it was resolved for and looked up again when the key changes.
 * Relation getters, update, delete and refresh all need the session that PublicationDao sets
 * through __setDaoSession. deleteStorredFiles removes the archive folder on a worker thread, then
 * resets the download fields and saves the row on the main thread.
 */
package com.brisanor.android.lcmn.models.database;

import android.os.Handler;
import android.os.Looper;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.PublicationDownloader;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A publication, synced in the collection "publications". Its tags are kept in TAG_IDS as the tag
 * record ids between commas (",3,7,"), its title by the title's record id (TITLE_RECORD_ID), so
 * both resolve whatever order the sync stores titles, tags and publications in. FK_PRICE_ID is 0
 * when it has no price.
 */
public class Publication extends BasicSyncEntity {

    /**
     * Logs preview lists that cannot be read and files that cannot be deleted.
     */
    private static final Logger logger = LoggerFactory.getLogger(Publication.class);

    /**
     * Local row key, null until inserted.
     */
    private Long id;
    /**
     * Sync record id; it also names the storage folder and the deleting thread.
     */
    private long recordId;
    private java.util.Date modificationDate;
    /** A new record is not deleted (the stores select DELETED_LOGICAL = 0). */
    private Boolean deletedLogical = false;
    private String name;
    private String productIdentifier;
    /**
     * A Title's record id, not its row id; getTitle queries on it.
     */
    private Long titleRecordId;
    /**
     * Every id, first and last included, sits between two commas, so ",3," occurs in ",3,7," but
     * not in ",13,".
     */
    private String tagIds;
    private Integer version;
    /**
     * Set to null, with the size and dates below, once the stored files are deleted.
     */
    private Integer downloadedVersion;
    private java.util.Date releaseDate;
    private Boolean isFree;
    private Boolean isVisible;
    private Boolean isSandbox;
    private String coverURL;
    /**
     * JSON array text, kept as received and parsed on each call to getPreviewURLs.
     */
    private String previewURLsJson;
    private Long sizeInBytes;
    private java.util.Date lastReadDate;
    private java.util.Date downloadDate;
    /**
     * Stored as an int and read through PublicationDownloadState.fromInt.
     */
    private int downloadState;
    /**
     * Stored as an int and read through PurchaseType.fromInt.
     */
    private int purchaseType;
    /**
     * A primitive, so never null; with no price set it is 0.
     */
    private long priceId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PublicationDao myDao;

    /**
     * Cached price together with the key it was loaded for, so getPrice can tell when priceId has
     * changed.
     */
    private Price price;
    private Long price__resolvedKey;

    /**
     * Cached title together with the record id it was found for.
     */
    private Title title;
    private Long title__resolvedKey;

    /** One downloader per publication; the session identity scope keeps one object per row. */
    private transient PublicationDownloader downloader;

    public Publication() {
    }

    /**
     * Only the id is set; the other fields keep their defaults.
     */
    public Publication(Long id) {
        this.id = id;
    }

    /**
     * Used by PublicationDao when reading a row, with the arguments in column order.
     */
    public Publication(Long id, long recordId, java.util.Date modificationDate, Boolean deletedLogical, String name, String productIdentifier, Long titleRecordId, String tagIds, Integer version, Integer downloadedVersion, java.util.Date releaseDate, Boolean isFree, Boolean isVisible, Boolean isSandbox, String coverURL, String previewURLsJson, Long sizeInBytes, java.util.Date lastReadDate, java.util.Date downloadDate, int downloadState, int purchaseType, long priceId) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.name = name;
        this.productIdentifier = productIdentifier;
        this.titleRecordId = titleRecordId;
        this.tagIds = tagIds;
        this.version = version;
        this.downloadedVersion = downloadedVersion;
        this.releaseDate = releaseDate;
        this.isFree = isFree;
        this.isVisible = isVisible;
        this.isSandbox = isSandbox;
        this.coverURL = coverURL;
        this.previewURLsJson = previewURLsJson;
        this.sizeInBytes = sizeInBytes;
        this.lastReadDate = lastReadDate;
        this.downloadDate = downloadDate;
        this.downloadState = downloadState;
        this.purchaseType = purchaseType;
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

    public Long getTitleRecordId() {
        return titleRecordId;
    }

    public void setTitleRecordId(Long titleRecordId) {
        this.titleRecordId = titleRecordId;
    }

    public String getTagIds() {
        return tagIds;
    }

    public void setTagIds(String tagIds) {
        this.tagIds = tagIds;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getDownloadedVersion() {
        return downloadedVersion;
    }

    public void setDownloadedVersion(Integer downloadedVersion) {
        this.downloadedVersion = downloadedVersion;
    }

    public java.util.Date getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(java.util.Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    public Boolean getIsFree() {
        return isFree;
    }

    public void setIsFree(Boolean isFree) {
        this.isFree = isFree;
    }

    public Boolean getIsVisible() {
        return isVisible;
    }

    public void setIsVisible(Boolean isVisible) {
        this.isVisible = isVisible;
    }

    public Boolean getIsSandbox() {
        return isSandbox;
    }

    public void setIsSandbox(Boolean isSandbox) {
        this.isSandbox = isSandbox;
    }

    public String getCoverURL() {
        return coverURL;
    }

    public void setCoverURL(String coverURL) {
        this.coverURL = coverURL;
    }

    public String getPreviewURLsJson() {
        return previewURLsJson;
    }

    public void setPreviewURLsJson(String previewURLsJson) {
        this.previewURLsJson = previewURLsJson;
    }

    public Long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(Long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    public java.util.Date getLastReadDate() {
        return lastReadDate;
    }

    public void setLastReadDate(java.util.Date lastReadDate) {
        this.lastReadDate = lastReadDate;
    }

    public java.util.Date getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(java.util.Date downloadDate) {
        this.downloadDate = downloadDate;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public int getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(int purchaseType) {
        this.purchaseType = purchaseType;
    }

    public long getPriceId() {
        return priceId;
    }

    public void setPriceId(long priceId) {
        this.priceId = priceId;
    }

    /** Never null: NONE by default. */
    public PublicationDownloadState getDownloadStateEnum() {
        return PublicationDownloadState.fromInt(downloadState);
    }

    public void setDownloadStateEnum(PublicationDownloadState downloadStateEnum) {
        // A null argument throws NullPointerException.
        this.downloadState = downloadStateEnum.toInt();
    }

    /** Never null: NONE by default. */
    public PurchaseType getPurchaseTypeEnum() {
        return PurchaseType.fromInt(purchaseType);
    }

    public void setPurchaseTypeEnum(PurchaseType purchaseTypeEnum) {
        // A null argument throws NullPointerException.
        this.purchaseType = purchaseTypeEnum.toInt();
    }

    /**
     * The stored title whose record id is titleRecordId, or null while there is none.
     */
    public Title getTitle() {
        Long __key = this.titleRecordId;
        // No record id means no title, and no session is needed to say so.
        if (__key == null) {
            return null;
        }
        // Queries only when nothing is cached yet or titleRecordId has changed since the last
        // lookup.
        if (title__resolvedKey == null || !title__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // If several titles share the record id, the first row the query returns is used.
            List<Title> titles = daoSession.getTitleDao().queryBuilder().where(TitleDao.Properties.RecordId.eq(__key)).limit(1).list();
            // Nothing is cached here, so each later call queries again and finds the title once
            // the sync has stored it.
            if (titles.isEmpty()) {
                return null;
            }
            // The title and its key are set together, so a reader never sees one without the
            // other.
            synchronized (this) {
                title = titles.get(0);
                title__resolvedKey = __key;
            }
        }
        return title;
    }

    /** To-one relationship, resolved on first access. */
    public Price getPrice() {
        // The primitive key is boxed for the comparison; priceId 0 loads row 0 and, when no such
        // row exists, caches null with key 0, so later calls return null without a query.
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
            // The price must already have an id, so insert it before linking it.
            priceId = price == null ? 0L : price.getId();
            // Marks the given object as resolved for its id, so getPrice returns it without
            // loading.
            price__resolvedKey = priceId;
        }
    }

    /** The preview image addresses; empty when there are none. */
    public List<String> getPreviewURLs() {
        // A new list on each call; if parsing fails partway, the addresses read so far are
        // returned.
        List<String> urls = new ArrayList<>();
        if (previewURLsJson != null) {
            try {
                JSONArray array = new JSONArray(previewURLsJson);
                for (int i = 0; i < array.length(); i++) {
                    urls.add(array.getString(i));
                }
            } catch (JSONException e) {
                // The failure is only logged, so the caller still gets a list.
                logger.warn("Unreadable preview URLs of publication " + recordId, e);
            }
        }
        return urls;
    }

    /**
     * Synchronized so two threads asking at once get the same downloader; it is not stored in the
     * row.
     */
    public synchronized PublicationDownloader getDownloader() {
        if (downloader == null) {
            downloader = new PublicationDownloader(this);
        }
        return downloader;
    }

    /** The folder the publication's archive is unpacked into. */
    public String getStorageRootPath() {
        // For example, record id 42 gives the folder publications/42 under the app's files
        // directory.
        return LibraryCpgManager.getInstance().getApplicationContext().getFilesDir() + "/publications/" + recordId;
    }

    /**
     * onStart is called on the calling thread before the deletion starts, onEnd on the main thread
     * after the row is saved.
     */
    public interface DeleteStoredFilesListener {
        void onStart();

        void onEnd();
    }

    /**
     * Marks the publication DELETING, deletes its storage folder in the background, then on the
     * main thread clears the download data (state NONE, unless a new download has started
     * meanwhile) and stores it. The listener may be null.
     */
    public void deleteStorredFiles(final DeleteStoredFilesListener listener) {
        // The path is computed before the state change and the thread, on the calling thread.
        final File storageRoot = new File(getStorageRootPath());
        setDownloadStateEnum(PublicationDownloadState.DELETING);
        // Saved at once so other readers of the row see DELETING while files are removed; throws
        // DaoException when detached.
        update();
        if (listener != null) {
            listener.onStart();
        }
        // The thread name carries the record id, for example delete-publication-42.
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteRecursively(storageRoot);
                // Fields are changed and saved on the main thread, after the folder is removed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getDownloadStateEnum() == PublicationDownloadState.DELETING) {
                            setDownloadStateEnum(PublicationDownloadState.NONE);
                        }
                        // The download fields are cleared in every case, even when the state was
                        // left as it was.
                        setDownloadedVersion(null);
                        setSizeInBytes(null);
                        setDownloadDate(null);
                        setLastReadDate(null);
                        update();
                        if (listener != null) {
                            listener.onEnd();
                        }
                    }
                });
            }
        }, "delete-publication-" + recordId).start();
    }

    public static void deleteRecursively(File file) {
        // listFiles returns null for a plain file, a missing path or a read error, so those delete
        // only themselves.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because File.delete removes a directory only when it is empty.
                deleteRecursively(child);
            }
        }
        // The existence check keeps a missing path from being logged; a failed delete is logged
        // and the walk goes on.
        if (file.exists() && !file.delete()) {
            logger.warn("Could not delete " + file);
        }
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // A null session detaches the entity; the DAO is then null too and the active calls throw.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPublicationDao() : null;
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
        // deleteStorredFiles calls this twice, so it needs an attached publication.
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
        if (jsonObject.has("titleId")) {
            // The sync's titleId is the title's record id, so it goes into titleRecordId.
            this.titleRecordId = jsonObject.getLong("titleId");
        }
        if (jsonObject.has("tagIds")) {
            JSONArray ids = jsonObject.getJSONArray("tagIds");
            // For [3, 7] the builder gives ",3,7,"; for an empty array it gives ",".
            StringBuilder builder = new StringBuilder(",");
            for (int i = 0; i < ids.length(); i++) {
                builder.append(ids.getLong(i)).append(',');
            }
            this.tagIds = builder.toString();
        }
        if (jsonObject.has("version")) {
            this.version = jsonObject.getInt("version");
        }
        if (jsonObject.has("releaseDate")) {
            // The value is read as milliseconds since the epoch.
            this.releaseDate = new Date(jsonObject.getLong("releaseDate"));
        }
        if (jsonObject.has("isFree")) {
            this.isFree = jsonObject.getBoolean("isFree");
        }
        if (jsonObject.has("isVisible")) {
            this.isVisible = jsonObject.getBoolean("isVisible");
        }
        if (jsonObject.has("isSandbox")) {
            this.isSandbox = jsonObject.getBoolean("isSandbox");
        }
        if (jsonObject.has("coverURL")) {
            this.coverURL = jsonObject.getString("coverURL");
        }
        if (jsonObject.has("previewURLs")) {
            // Stored as array text and parsed only when getPreviewURLs is called.
            this.previewURLsJson = jsonObject.getJSONArray("previewURLs").toString();
        }
        return Boolean.TRUE;
    }

    /**
     * DAO of the readable session of LibraryPersistentStore, as ApplicationConfiguration does.
     */
    public static PublicationDao getDao() {
        // Looks the store up through the manager singleton on every call.
        LibraryPersistentStore persistentStore = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class);
        return persistentStore.getReadableSession().getPublicationDao();
    }

    public static String getSyncCollectionIdentifier() {
        // Synced as the collection "publications", with no element name; Device uses the opposite
        // pair.
        return "publications";
    }

    public static String getSyncElementIdentifier() {
        return null;
    }
}
