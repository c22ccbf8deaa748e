/*
 * onCreate resolves the publication through LibraryCpgManager's PublicationStore, and readPages
 * checks every page image and attached document before any view is built, so a damaged publication
 * is refused as a whole. The resulting list feeds PagesAdapter, which binds one PageVO to each
 * full-size InteractiveContentView and clears it on recycle. The start, resume and pause hooks
 * report this activity to ApplicationManager. onSelected, the attached-document zones' callback,
 * hands the file to a viewer through FileProvider.
 */
package com.brisanor.android.lcmn;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanor.android.cmn.BaseAppCompatActivity;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.ui.interactivity.InteractiveContentView;
import com.brisanor.android.cmn.ui.zones.AttachedDocumentZoneView;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.stores.PublicationStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pages of the downloaded publication named by the "extra_publication_identifier" extra,
 * one InteractiveContentView a page, paged horizontally. The pages come from pages.json in the
 * publication's storage root. When the publication or its files are missing, the activity finishes
 * with RESULT_CANCELED and a data intent carrying the same extra (the library then offers a
 * redownload). A tap on an attached-document zone opens the document in another app.
 */
public class PublicationReaderActivity extends BaseAppCompatActivity
        implements AttachedDocumentZoneView.OnAttachedDocumentListener {

    /**
     * Key of the product identifier, read from the starting intent and echoed back in the cancel
     * result.
     */
    public static final String EXTRA_PUBLICATION_IDENTIFIER = "extra_publication_identifier";

    private static final Logger logger = LoggerFactory.getLogger(PublicationReaderActivity.class);

    /**
     * Set once in onCreate; whenever the content view exists it is non-null and non-empty, which
     * PagesAdapter relies on.
     */
    private List<PageVO> mPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String productIdentifier = getIntent().getStringExtra(EXTRA_PUBLICATION_IDENTIFIER);
        // A missing extra skips the lookup and, like an unknown identifier, leaves publication
        // null.
        Publication publication = productIdentifier == null ? null : LibraryCpgManager.getInstance()
                .getEntity(PublicationStore.class).getPublicationWithProductIdentifier(productIdentifier);
        mPages = publication == null ? null : readPages(new File(publication.getStorageRootPath()));
        // Null here covers an unknown publication, a missing or unreadable file and an empty page
        // list alike.
        if (mPages == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_PUBLICATION_IDENTIFIER, productIdentifier));
            finish();
            // Required, as the rest of onCreate dereferences publication.
            return;
        }

        setTitle(publication.getName());
        setContentView(R.layout.reader_activity);
        RecyclerView pagesView = findViewById(R.id.reader_pages);
        pagesView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        pagesView.setAdapter(new PagesAdapter());
        // Each fling settles on a single page, as every page view is as wide as the list.
        new PagerSnapHelper().attachToRecyclerView(pagesView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ApplicationManager.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationManager.getInstance().activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationManager.getInstance().activityPaused();
    }

    /**
     * The pages listed in root/pages.json, or null when that file, a page image or an attached
     * document is missing or the list cannot be read.
     */
    private static List<PageVO> readPages(File root) {
        // Any exception, such as an I/O error, malformed JSON or a missing image or url key, is
        // logged and turned into null.
        try {
            File pagesFile = new File(root, "pages.json");
            if (!pagesFile.isFile()) {
                return null;
            }
            JSONArray pagesJSON = new JSONObject(new String(Files.readAllBytes(pagesFile.toPath()), StandardCharsets.UTF_8))
                    .getJSONArray("pages");
            List<PageVO> pages = new ArrayList<>();
            for (int i = 0; i < pagesJSON.length(); i++) {
                JSONObject pageJSON = pagesJSON.getJSONObject(i);
                // Image paths are relative to the storage root, e.g. "p1.jpg" becomes root/p1.jpg.
                File image = new File(root, pageJSON.getString("image"));
                if (!image.isFile()) {
                    return null;
                }
                PageVO page = new PageVO();
                page.imagePath = image.getPath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decoding reads the size without allocating pixels; an undecodable
                // file sets both sizes to -1, which are kept as they are.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(page.imagePath, options);
                page.width = options.outWidth;
                page.height = options.outHeight;
                page.dataVO = new ArrayList<>();

                // Zones are optional: optJSONArray gives null when the key is absent, and the loop
                // condition then skips the loop.
                JSONArray zonesJSON = pageJSON.optJSONArray("zones");
                for (int j = 0; zonesJSON != null && j < zonesJSON.length(); j++) {
                    JSONObject zoneJSON = zonesJSON.getJSONObject(j);
                    // Zones of any other type, or with no type (optString then gives an empty
                    // string), are ignored.
                    if (!"attachedDocument".equals(zoneJSON.optString("type"))) {
                        continue;
                    }
                    // A single missing attached document rejects the whole publication, not just
                    // this zone.
                    File document = new File(root, zoneJSON.getString("url"));
                    if (!document.isFile()) {
                        return null;
                    }
                    AttachedDocumentVO attachedDocument = new AttachedDocumentVO();
                    attachedDocument.x = (float) zoneJSON.getDouble("x");
                    attachedDocument.y = (float) zoneJSON.getDouble("y");
                    attachedDocument.width = (float) zoneJSON.getDouble("width");
                    attachedDocument.height = (float) zoneJSON.getDouble("height");
                    attachedDocument.path = document.getPath();
                    // Without a title the file name is shown, e.g. url "docs/menu.pdf" gives
                    // "menu.pdf".
                    attachedDocument.title = zoneJSON.optString("title", document.getName());
                    page.dataVO.add(attachedDocument);
                }
                pages.add(page);
            }
            // An empty pages array counts as failure, so the reader never opens with no page.
            return pages.isEmpty() ? null : pages;
        } catch (Exception e) {
            logger.error("Cannot read the pages of {}", root, e);
            return null;
        }
    }

    //
    // Interface OnAttachedDocumentListener
    //
    @Override
    public void onSelected(AttachedDocumentVO attachedDocument) {
        File document = new File(attachedDocument.path);
        // The authority must match the FileProvider declared for this package, and the file must
        // lie under a path it shares.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", document);
        String extension = MimeTypeMap.getFileExtensionFromUrl(document.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
        // Lets the chosen viewer read the content URI, which it could not open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app accepts the intent; the reader stays open and only tells the user.
            Toast.makeText(this, R.string.Reader_NoDocumentViewer_Text, Toast.LENGTH_LONG).show();
        }
    }

    private class PagesAdapter extends RecyclerView.Adapter<PagesAdapter.PageHolder> {

        class PageHolder extends RecyclerView.ViewHolder {
            final InteractiveContentView pageView;

            PageHolder(InteractiveContentView pageView) {
                super(pageView);
                this.pageView = pageView;
            }
        }

        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            InteractiveContentView pageView = new InteractiveContentView(PublicationReaderActivity.this);
            pageView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new PageHolder(pageView);
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            // Holders are reused, so each bind configures the view with the page at this position.
            holder.pageView.configure(mPages.get(position));
        }

        @Override
        public void onViewRecycled(@NonNull PageHolder holder) {
            // Clears the old page's content before the holder is bound to another page.
            holder.pageView.clear();
        }

        @Override
        public int getItemCount() {
            return mPages.size();
        }
    }
}
