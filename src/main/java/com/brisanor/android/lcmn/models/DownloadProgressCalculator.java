package com.brisanor.android.lcmn.models;

import android.content.Context;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.R;

/**
 * Turns the byte counts of a download into a fraction and a text such as "3.2 of 10.0 MB". The
 * delegate hears of an update only when what is shown changes: the whole percent or the text.
 */
public class DownloadProgressCalculator {

    public interface DownloadProgressCalculatorDelegate {
        void downloadStateSignificantlyChanged();
    }

    private static final float BYTES_PER_MB = 1024f * 1024f;

    public DownloadProgressCalculatorDelegate delegate;

    private int mLoadedBytes;
    /** 0 or less when the server did not send the size. */
    private int mTotalBytes;
    private int mShownPercent = -1;
    private String mShownText;

    public void handleProgressUpdate(int loadedBytes, int totalBytes) {
        mLoadedBytes = loadedBytes;
        mTotalBytes = totalBytes;

        int percent = (int) (calculateDownloadProgress() * 100);
        String text = calculateDownloadProgressString();
        if (percent != mShownPercent || !text.equals(mShownText)) {
            mShownPercent = percent;
            mShownText = text;
            if (delegate != null) {
                delegate.downloadStateSignificantlyChanged();
            }
        }
    }

    /**
     * Fraction of the bytes loaded, 0..1; 0 while the total size is unknown.
     */
    public float calculateDownloadProgress() {
        if (mTotalBytes <= 0) {
            return 0f;
        }
        return Math.min(1f, (float) mLoadedBytes / mTotalBytes);
    }

    public String calculateDownloadProgressString() {
        Context context = ApplicationManager.getInstance().getApplicationContext();
        if (mTotalBytes <= 0) {
            return context.getString(R.string.Library_DownloadProgress_Loaded_Text, mLoadedBytes / BYTES_PER_MB);
        }
        return context.getString(R.string.Library_DownloadProgress_Text, mLoadedBytes / BYTES_PER_MB, mTotalBytes / BYTES_PER_MB);
    }
}
