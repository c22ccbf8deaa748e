/*
 * Unzips an archive on a new thread started by each unarchiveWithCompletionHandler call: unarchive
 * resolves every entry against the canonical destination, creates directories, copies file data,
 * and posts progress after each entry. Success posts the destination path; any Throwable,
 * including the path check's IOException, posts onError. The progress handler is read for every
 * entry, so it may be set before or during the run.
 */
package com.brisanor.android.lcmn.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips an archive into a folder on a background thread. Progress (0..1, by entries) and the
 * result (the destination path) or the error are delivered on the main thread. An entry whose path
 * would end up outside the destination fails the whole unpacking.
 */
public class Unarchiver {

    public interface ProgressHandler {
        void onProgressUpdate(float progress);
    }

    public interface CompletionHandler {
        void onSuccess(Object result);
        void onError(Throwable e);
    }

    private final String mArchivePath;
    private final String mDestinationDir;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is set on the caller's thread and read on the unpacking thread.
     */
    private volatile ProgressHandler mProgressHandler;

    public Unarchiver(String archivePath, String destinationDir) {
        mArchivePath = archivePath;
        mDestinationDir = destinationDir;
    }

    public void setProgressHandler(ProgressHandler progressHandler) {
        mProgressHandler = progressHandler;
    }

    public void unarchiveWithCompletionHandler(final CompletionHandler handler) {
        new Thread(() -> {
            try {
                unarchive();
                mMainHandler.post(() -> handler.onSuccess(mDestinationDir));
            } catch (final Throwable e) {
                mMainHandler.post(() -> handler.onError(e));
            }
        }, "Unarchiver").start();
    }

    private void unarchive() throws IOException {
        File destination = new File(mDestinationDir).getCanonicalFile();
        // The trailing separator keeps a sibling such as /data/out2 from passing as inside
        // /data/out.
        String destinationPrefix = destination.getPath() + File.separator;

        try (ZipFile zipFile = new ZipFile(mArchivePath)) {
            int count = zipFile.size();
            int done = 0;
            byte[] buffer = new byte[32 * 1024];
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The canonical path resolves "..", so an entry "../x" lands above the destination
                // and fails the prefix check.
                File file = new File(destination, entry.getName()).getCanonicalFile();
                if (!file.getPath().startsWith(destinationPrefix)) {
                    throw new IOException("Archive entry outside the destination: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // File entries may arrive without entries for their folders, so the parents
                    // are made here.
                    file.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry);
                         OutputStream out = new FileOutputStream(file)) {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                }

                done++;
                // Progress counts entries, not bytes: after 3 of 4 entries it reports 0.75; an
                // empty archive reports nothing.
                reportProgress((float) done / count);
            }
        }
    }

    private void reportProgress(final float progress) {
        // A local copy keeps the null check and the posted call on the same handler if it is
        // changed meanwhile.
        final ProgressHandler handler = mProgressHandler;
        if (handler != null) {
            mMainHandler.post(() -> handler.onProgressUpdate(progress));
        }
    }
}
