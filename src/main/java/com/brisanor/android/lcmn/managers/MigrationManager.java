package com.brisanor.android.lcmn.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brisanor.android.lcmn.models.PublicationDownloader;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDao;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Moves publications stored by the older storage layout into today's one.
 *
 * Old layout: the unpacked content of each publication in its own folder
 * {@code <filesDir>/issues/<recordId>}. Today's layout: {@link Publication#getStorageRootPath()}
 * ({@code <filesDir>/publications/<recordId>}). Only folders whose name is the record id of a
 * known publication are old data; others are left where they are, so a publication that a later
 * sync brings is migrated then. An old folder of a publication that is already downloaded (or
 * being downloaded) in today's layout is deleted instead. The folders are moved in a background
 * thread; the publications are marked downloaded, and the listener called, on the main thread.
 */
public class MigrationManager {

    private static final Logger logger = LoggerFactory.getLogger(MigrationManager.class);

    public interface MigrationListener {
        void onError(Throwable e);
        void onComlete();
        void onProgress(int progress);
    }

    private final File mOldRootFolder;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile int mActualProgress;

    public MigrationManager(Context context) {
        mOldRootFolder = new File(context.getFilesDir(), "issues");
    }

    public boolean hasOldData() {
        return !findOldFolders().isEmpty();
    }

    /**
     * Percent (0..100) of the old folders handled so far.
     */
    public int getActualProgress() {
        return mActualProgress;
    }

    public void startMigrationAsync(final MigrationListener listener) {
        final List<OldFolder> oldFolders = findOldFolders();

        new Thread(() -> {
            try {
                for (int i = 0; i < oldFolders.size(); i++) {
                    final OldFolder oldFolder = oldFolders.get(i);
                    final long size;
                    if (oldFolder.redundant) {
                        Publication.deleteRecursively(oldFolder.folder);
                        size = -1;
                    } else {
                        size = moveFolder(oldFolder.folder, new File(oldFolder.publication.getStorageRootPath()));
                    }
                    final int progress = (i + 1) * 100 / oldFolders.size();
                    mMainHandler.post(() -> {
                        if (size >= 0) {
                            markDownloaded(oldFolder.publication, size);
                        }
                        mActualProgress = progress;
                        listener.onProgress(progress);
                    });
                }
                // Removed only when nothing is left in it.
                mOldRootFolder.delete();
                mMainHandler.post(listener::onComlete);
            } catch (final IOException e) {
                logger.error("Migration of old publications failed", e);
                mMainHandler.post(() -> listener.onError(e));
            }
        }).start();
    }

    private static class OldFolder {
        final File folder;
        final Publication publication;
        /**
         * The publication is already downloaded, or on its way, in today's storage, so the old
         * copy is only deleted.
         */
        final boolean redundant;

        OldFolder(File folder, Publication publication) {
            this.folder = folder;
            this.publication = publication;
            PublicationDownloadState state = publication.getDownloadStateEnum();
            this.redundant = state != PublicationDownloadState.NONE
                    && state != PublicationDownloadState.CANCELED
                    && state != PublicationDownloadState.ERROR;
        }
    }

    /**
     * The old folders that belong to a known publication. Runs on the calling (main) thread.
     */
    private List<OldFolder> findOldFolders() {
        List<OldFolder> oldFolders = new ArrayList<>();
        File[] files = mOldRootFolder.listFiles();
        if (files == null) {
            return oldFolders;
        }
        for (File file : files) {
            if (!file.isDirectory() || !file.getName().matches("-?\\d+")) {
                continue;
            }
            List<Publication> matches = Publication.getDao().queryBuilder()
                    .where(PublicationDao.Properties.RecordId.eq(Long.parseLong(file.getName())))
                    .limit(1)
                    .list();
            if (!matches.isEmpty()) {
                oldFolders.add(new OldFolder(file, matches.get(0)));
            }
        }
        return oldFolders;
    }

    /**
     * Moves folder to destination (replacing what is there) and returns the size of its files.
     */
    private static long moveFolder(File folder, File destination) throws IOException {
        long size = PublicationDownloader.getDirSize(folder);
        Publication.deleteRecursively(destination);
        destination.getParentFile().mkdirs();
        if (!folder.renameTo(destination)) {
            throw new IOException("Cannot move " + folder + " to " + destination);
        }
        return size;
    }

    private static void markDownloaded(Publication publication, long size) {
        publication.setDownloadStateEnum(PublicationDownloadState.FINISHED);
        publication.setDownloadedVersion(publication.getVersion());
        publication.setSizeInBytes(size);
        Date now = new Date();
        publication.setDownloadDate(now);
        publication.setLastReadDate(now);
        publication.update();
    }
}
