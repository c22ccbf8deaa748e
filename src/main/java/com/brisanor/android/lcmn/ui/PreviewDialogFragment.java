/*
 * Looks the publication up by product identifier when the view is created and fills the name,
 * cover and preview images. Each image loads through its own anonymous NetworkRequest. The
 * fragment registers as the publication's download observer so the downloader can refresh the
 * price button through updateActionButton, and it keeps its enabled flag for
 * isDownloadingStateEnabled. close() must run to unregister the observer. It also lets the
 * activity open a preview again and, when the user closed the preview, posts PreviewCloseEvent.
 */
package com.brisanor.android.lcmn.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.cmn.network.NetworkRequest;
import com.brisanor.android.cmn.ui.dialogs.BaseDialogFragment;
import com.brisanor.android.lcmn.AbstractLibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.events.PreviewCloseEvent;
import com.brisanor.android.lcmn.models.PublicationActionButtonConfigurator;
import com.brisanor.android.lcmn.models.PublicationDownloader;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.stores.PublicationStore;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows a publication's name, cover, preview images and price button. The publication is named by
 * the argument "extra_publication_identifier" (its product identifier). The price button follows
 * the publication's download until the preview closes.
 */
public class PreviewDialogFragment extends BaseDialogFragment implements PublicationDownloader.PublicationDownloadObserver {
    private static final Logger logger = LoggerFactory.getLogger(PreviewDialogFragment.class);

    /**
     * Stays null when no publication matched, and close() then skips unregistering.
     */
    private Publication mPublication;
    private PriceActionButton mPriceButton;
    private boolean mDownloadStateEnabled;

    @Override
    protected int getLayoutResId() {
        return R.layout.preview_dialog_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = super.onCreateView(inflater, container, bundle);

        // requireArguments throws when the fragment was created without arguments.
        String productIdentifier = requireArguments().getString("extra_publication_identifier");
        Publication publication = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(productIdentifier);

        // The publication may have been removed by a sync since the preview was requested.
        if (view != null && publication != null) {
            TextView nameTextView = view.findViewById(R.id.preview_name);
            nameTextView.setText(publication.getName());

            mPublication = publication;
            mPriceButton = view.findViewById(R.id.preview_price_button);
            // The observer is registered before the first button update, so any download change
            // from here on also refreshes the button until close() removes it.
            publication.getDownloader().addDownloadObserver(this);
            updateActionButton();

            loadImage(publication.getCoverURL(), view.findViewById(R.id.preview_cover));

            LinearLayout previewsLayout = view.findViewById(R.id.preview_images);
            if (publication.getPreviewURLs() != null) {
                for (String url : publication.getPreviewURLs()) {
                    // Inflated with the container as parent for its layout params, but added
                    // explicitly so each image keeps its own view.
                    ImageView imageView = (ImageView) inflater.inflate(R.layout.preview_image_item, previewsLayout, false);
                    previewsLayout.addView(imageView);
                    loadImage(url, imageView);
                }
            }
        }

        return view;
    }

    /**
     * Downloads and decodes the image in the background and sets it when the screen still shows.
     */
    private void loadImage(final String url, final ImageView imageView) {
        // Null or empty addresses are skipped, so no request is made for them.
        if (url == null || url.isEmpty())
            return;

        new NetworkRequest() {
            @Override
            protected Object performRequest() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    try (InputStream in = openResponse(connection)) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        // decodeStream returns null for data it cannot decode; throwing turns that
                        // into onError and a log line instead of an empty image.
                        if (bitmap == null)
                            throw new IOException("Not an image: " + url);
                        return bitmap;
                    }
                } finally {
                    connection.disconnect();
                }
            }
        }.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
            @Override
            public void onSuccess(Object result) {
                // getView() is null once the view is destroyed, so a late image is dropped.
                if (getView() != null)
                    imageView.setImageBitmap((Bitmap) result);
            }

            @Override
            public void onError(Exception e) {
                logger.warn("Loading preview image {} failed", url, e);
            }
        });
    }

    /**
     * Progress is not shown on this screen.
     */
    @Override
    public void setDownloadProgress(float progress, String statusText) {
    }

    @Override
    public void setDownloadStateEnabled(boolean enabled, boolean animated) {
        mDownloadStateEnabled = enabled;
    }

    @Override
    public boolean isDownloadingStateEnabled() {
        return mDownloadStateEnabled;
    }

    @Override
    public void updateActionButton() {
        // Called on creation and by the downloader; the configurator sets the button from the
        // publication's current state.
        PublicationActionButtonConfigurator.configure(mPriceButton, mPublication);
    }

    @Override
    public void close(boolean fromUser) {
        if (mPublication != null)
            mPublication.getDownloader().removeDownloadObserver(this);

        // Lets the library open a preview again.
        if (getActivity() instanceof AbstractLibraryActivity)
            ((AbstractLibraryActivity) getActivity()).resetPreviewShowed();

        // The dialog is closed before the event is posted, so subscribers see it already closed.
        super.close(fromUser);

        // Only closes the user started post the event; programmatic closes stay silent.
        if (fromUser)
            EventBus.getDefault().post(new PreviewCloseEvent());
    }
}
