package com.brisanor.android.cmn.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Streams the body of a URL into a file, reporting progress on the main thread. Completes with
 * itself as the result, also after cancel() (then wasCanceled() is true and the partial file has
 * been deleted).
 */
public class FileDownloadNetworkRequest extends NetworkRequest {

    private static final int BUFFER_SIZE = 32 * 1024;

    private final String url;
    private final String destinationPath;
    private volatile ProgressHandler progressHandler;
    private volatile boolean canceled;

    public FileDownloadNetworkRequest(String url, String destinationPath) {
        this.url = url;
        this.destinationPath = destinationPath;
    }

    public void setProgressHandler(ProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }

    /**
     * Stops a running download after the chunk in progress; the partial file is deleted. After
     * the download has finished it only marks the request as canceled.
     */
    public void cancel() {
        canceled = true;
    }

    public boolean wasCanceled() {
        return canceled;
    }

    @Override
    protected Object performRequest() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream response = openResponse(connection);
            final int totalBytes = connection.getContentLength();
            File destination = new File(destinationPath);
            destination.getParentFile().mkdirs();

            try (InputStream in = response;
                 OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int loadedBytes = 0;
                int read;
                while (!canceled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    loadedBytes += read;
                    reportProgress(loadedBytes, totalBytes);
                }
            }

            if (canceled) {
                destination.delete();
            }
        } finally {
            connection.disconnect();
        }
        return this;
    }

    private void reportProgress(final int loadedBytes, final int totalBytes) {
        final ProgressHandler handler = progressHandler;
        if (handler != null) {
            postToMainThread(() -> handler.onProgress(loadedBytes, totalBytes));
        }
    }
}
