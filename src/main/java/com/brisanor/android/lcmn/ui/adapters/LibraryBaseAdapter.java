/*
 * Backs a list of publications: getView inflates or recycles a row and binds it through its
 * RowHolder, which shows the name and cover, registers itself as the observer of the publication's
 * downloader, and sets up the action and delete buttons. Covers are fetched on a shared two-thread
 * pool, kept in a process-wide cache keyed by URL, and applied on the main thread only if the row
 * still shows that URL. Download callbacks drive the row's progress bar, status text and buttons.
 * Attaching and detaching the row view adds and removes the observer, and a rebind to another
 * publication moves it.
 */
package com.brisanor.android.lcmn.ui.adapters;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brisanor.android.cmn.network.NetworkRequest;
import com.brisanor.android.cmn.utils.BitmapProcessing;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.events.PublicationDeleteEvent;
import com.brisanor.android.lcmn.events.PublicationPreviewEvent;
import com.brisanor.android.lcmn.models.PublicationActionButtonConfigurator;
import com.brisanor.android.lcmn.models.PublicationDownloader;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.ui.PriceActionButton;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library list. Each row shows a publication's cover (a tap opens its preview), its name, its
 * download progress and status while it is downloaded, its action button, and for a downloaded
 * publication a delete button. A row observes the downloader of the publication it shows.
 */
public class LibraryBaseAdapter extends BaseAdapter {

    private static final Logger logger = LoggerFactory.getLogger(LibraryBaseAdapter.class);

    private static final int COVER_WIDTH = 300;
    private static final int COVER_HEIGHT = 400;
    /**
     * Daemon threads, so queued or running cover downloads do not keep the JVM from exiting; at
     * most two covers download at once, the rest wait in the pool's queue.
     */
    private static final ExecutorService sCoverExecutor = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "cover-loader");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Static and with the default sizeOf of 1 per entry, so all adapters share at most 40 decoded
     * covers, evicting the least recently used.
     */
    private static final LruCache<String, Bitmap> sCoverCache = new LruCache<>(40);

    /**
     * Worker threads post cover results through this handler so the holder fields and ImageViews
     * are only touched on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private List<Publication> mPublications;

    public LibraryBaseAdapter(List<Publication> publications) {
        mPublications = publications;
    }

    /**
     * Only swaps the list; rows are not redrawn until notifyDataSetChanged is called.
     */
    public void setData(List<Publication> publications) {
        mPublications = publications;
    }

    /**
     * Linear scan returning the first match or null; productIdentifier must not be null because
     * equals is called on it, while publications with a null identifier simply never match.
     */
    public Publication getPublicationByProductIdentifier(String productIdentifier) {
        for (Publication publication : mPublications) {
            if (productIdentifier.equals(publication.getProductIdentifier())) {
                return publication;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return mPublications.size();
    }

    @Override
    public Publication getItem(int position) {
        return mPublications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across setData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        // A new row stores its RowHolder as the view tag; a recycled row gets it back and bind
        // moves it to the new publication.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_item_layout, parent, false);
            holder = new RowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }
        holder.bind(getItem(position));
        return convertView;
    }

    /**
     * Runs on a cover thread: 15 s connect and read timeouts, the response stream decoded with
     * sampling toward 300x400, and the connection disconnected even when opening or decoding
     * throws; IOExceptions go to the caller.
     */
    private static Bitmap downloadCover(String coverURL) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(coverURL).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            try (InputStream in = NetworkRequest.openResponse(connection)) {
                return BitmapProcessing.decodeSampledBitmap(in, COVER_WIDTH, COVER_HEIGHT);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * One per row view, acting both as the observer of the shown publication's downloader and as
     * the row's attach listener.
     */
    private class RowHolder implements PublicationDownloader.PublicationDownloadObserver, View.OnAttachStateChangeListener {
        private final ImageView mCoverView;
        private final TextView mNameView;
        private final ProgressBar mProgressBar;
        private final TextView mStatusView;
        private final PriceActionButton mActionButton;
        private final ImageButton mDeleteButton;
        private Publication mPublication;
        private String mCoverURL;
        /** The cover being downloaded for this row, so that a rebind does not download it again. */
        private String mLoadingCoverURL;
        /**
         * The last value given to setDownloadStateEnabled, handed back by
         * isDownloadingStateEnabled.
         */
        private boolean mDownloadStateEnabled;

        RowHolder(View row) {
            mCoverView = row.findViewById(R.id.library_item_cover);
            mNameView = row.findViewById(R.id.library_item_name);
            mProgressBar = row.findViewById(R.id.library_item_progress);
            mStatusView = row.findViewById(R.id.library_item_status);
            mActionButton = row.findViewById(R.id.library_item_action_button);
            mDeleteButton = row.findViewById(R.id.library_item_delete_button);

            mCoverView.setOnClickListener(v -> EventBus.getDefault().post(new PublicationPreviewEvent(mPublication)));
            mDeleteButton.setOnClickListener(v -> EventBus.getDefault().post(new PublicationDeleteEvent(mPublication)));
            // A row that leaves the window (e.g. the activity is destroyed) stops observing, so the
            // publication's downloader does not keep it.
            row.addOnAttachStateChangeListener(this);
        }

        void bind(Publication publication) {
            // A row recycled for another publication stops observing the old downloader, which
            // would otherwise keep updating this row with the old publication's progress.
            if (mPublication != null && mPublication != publication) {
                mPublication.getDownloader().removeDownloadObserver(this);
            }
            mPublication = publication;
            mNameView.setText(publication.getName());
            showCover(publication.getCoverURL());
            // Observing first: the first notification may correct a stale state, which the button
            // then shows.
            publication.getDownloader().addDownloadObserver(this);
            updateActionButton();
        }

        /**
         * A cache hit is shown at once; otherwise the view is cleared, which removes the previous
         * publication's cover, and a download starts unless the URL is null or this row already
         * loads it. Example: a row bound to A starts loading a, then is rebound to B and starts b;
         * when a arrives it is cached but not shown, because mCoverURL is b.
         */
        private void showCover(final String coverURL) {
            mCoverURL = coverURL;
            Bitmap cover = coverURL != null ? sCoverCache.get(coverURL) : null;
            mCoverView.setImageBitmap(cover);
            if (cover != null || coverURL == null || coverURL.equals(mLoadingCoverURL)) {
                return;
            }
            mLoadingCoverURL = coverURL;
            sCoverExecutor.execute(() -> {
                Bitmap bitmap = null;
                try {
                    bitmap = downloadCover(coverURL);
                } catch (IOException e) {
                    // Only the exception text is logged; bitmap stays null and the row keeps its
                    // empty cover.
                    logger.warn("Cover {} not loaded: {}", coverURL, e.toString());
                }
                final Bitmap loaded = bitmap;
                mMainHandler.post(() -> {
                    // The marker is cleared only if it still names this URL, so a newer load
                    // started by a rebind keeps its own marker.
                    if (coverURL.equals(mLoadingCoverURL)) {
                        mLoadingCoverURL = null;
                    }
                    // Failed loads are not cached, so the next bind of the row tries again.
                    if (loaded != null) {
                        sCoverCache.put(coverURL, loaded);
                    }
                    // The row may show another publication by now.
                    if (coverURL.equals(mCoverURL)) {
                        mCoverView.setImageBitmap(loaded);
                    }
                });
            });
        }

        @Override
        public void setDownloadProgress(float progress, String statusText) {
            // Waiting, pending and deleting report no progress (-1).
            if (progress < 0) {
                mProgressBar.setIndeterminate(true);
            } else {
                mProgressBar.setIndeterminate(false);
                // Progress from 0 to 1 is scaled to hundredths: 0.257 gives 26.
                mProgressBar.setProgress(Math.round(progress * 100));
            }
            mStatusView.setText(statusText);
        }

        @Override
        public void setDownloadStateEnabled(boolean enabled, boolean animated) {
            mDownloadStateEnabled = enabled;
            mProgressBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
            mStatusView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean isDownloadingStateEnabled() {
            return mDownloadStateEnabled;
        }

        @Override
        public void updateActionButton() {
            PublicationActionButtonConfigurator.configure(mActionButton, mPublication);
            // The delete button shows only for a publication whose download state is FINISHED.
            mDeleteButton.setVisibility(mPublication.getDownloadStateEnum() == PublicationDownloadState.FINISHED ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            // mPublication is null for a row never bound; otherwise the row observes again and
            // refreshes its buttons, since the state may have changed while detached.
            if (mPublication != null) {
                mPublication.getDownloader().addDownloadObserver(this);
                updateActionButton();
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            if (mPublication != null) {
                mPublication.getDownloader().removeDownloadObserver(this);
            }
        }
    }
}
