/*
 * Tests the reading side. Three tests first launch the library and download the free third
 * publication from its row, then open the reader with the exact intent the library started for
 * Read. They check the pages and a tap on an attached document, the result when downloaded files
 * are lost, and the row's delete button. A fourth test runs automatic deletion, judged by
 * last-read date, through the manager alone. The fields are filled by downloadFromLibrary and the
 * tests, and tearDown closes whichever of the reader and library exist.
 */
package com.brisanor.android.lcmn;

import static com.brisanor.android.lcmn.models.database.PublicationDownloadState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.brisanor.android.lcmn.enums.AutomaticDeleteValue;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.stubs.contentserver.ContentServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PublicationReaderTest {
    private ContentServer server;
    private Activity library;
    private ListView list;
    private Publication publication;
    /**
     * Set only by tests that open the reader; tearDown checks it for null.
     */
    private ActivityController<PublicationReaderActivity> reader;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.connectNetwork();
    }

    @After
    public void tearDown() {
        server.stop();
        if (reader != null) {
            reader.pause().stop().destroy();
        }
        if (library != null) {
            TestSupport.destroy(library);
        }
    }

    @Test
    public void readerShowsPagesAndAttachedDocumentTapOpensIt() throws Exception {
        downloadFromLibrary();
        reader = Robolectric.buildActivity(PublicationReaderActivity.class, tapRead()).setup();
        RecyclerView pages = reader.get().findViewById(R.id.reader_pages);
        // Waits until the first page is laid out. That page holds its image at child 0 and an
        // overlay at child 1, whose first child is the document zone with its own image.
        TestSupport.waitFor(() -> pages.getChildCount() > 0);
        assertEquals(3, pages.getAdapter().getItemCount());
        ViewGroup page = (ViewGroup) pages.getChildAt(0);
        assertNotNull(((ImageView) page.getChildAt(0)).getDrawable());
        ViewGroup zone = (ViewGroup) ((ViewGroup) page.getChildAt(1)).getChildAt(0);
        assertNotNull(((ImageView) zone.getChildAt(0)).getDrawable());

        int[] at = new int[2];
        zone.getLocationInWindow(at);
        // The tap lands in the zone's centre in window coordinates. It is sent as a down and then
        // an up 50 ms later through the decor view, so it passes through normal touch dispatch.
        float x = at[0] + zone.getWidth() / 2f;
        float y = at[1] + zone.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = reader.get().getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A second of looper time lets the click handling finish before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent view = shadowOf(reader.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The document is handed out as a content URI under the app's file provider, not as a file
        // path.
        assertEquals("content://com.brisanor.android.lcmn.fileprovider/publications/1/doc1.pdf", view.getDataString());
    }

    @Test
    public void lostFilesEndReaderCanceledAndLibraryRedownloads() throws Exception {
        downloadFromLibrary();
        File pagesFile = new File(publication.getStorageRootPath(), "pages.json");
        // Without its pages file, the reader finishes during setup with a canceled result that
        // names the publication.
        assertTrue(pagesFile.delete());
        Intent open = tapRead();
        reader = Robolectric.buildActivity(PublicationReaderActivity.class, open).setup();
        assertTrue(reader.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reader.get()).getResultCode());
        Intent result = shadowOf(reader.get()).getResultIntent();
        assertEquals(publication.getProductIdentifier(), result.getStringExtra("extra_publication_identifier"));

        // The reader's result is fed back to the library as if it came from the intent the library
        // started. The positive button of the data-lost alert downloads again until the pages file
        // is back.
        shadowOf(library).receiveResult(open, Activity.RESULT_CANCELED, result);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(library.getString(R.string.PublicationDataLostAlert_Body), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> publication.getDownloadStateEnum() == FINISHED && pagesFile.isFile());
    }

    @Test
    public void deleteFromRowRemovesFilesAndResetsState() throws Exception {
        downloadFromLibrary();
        // Child 2 is the free publication's row. The state is deleting right after the click and
        // becomes none once the files are gone.
        list.getChildAt(2).findViewById(R.id.library_item_delete_button).performClick();
        assertEquals(DELETING, publication.getDownloadStateEnum());
        TestSupport.waitFor(() -> publication.getDownloadStateEnum() == NONE);
        assertFalse(new File(publication.getStorageRootPath()).exists());
        // refresh() reloads the entity from the database, which shows the reset state was saved
        // and not only set in memory.
        publication.refresh();
        assertEquals(NONE, publication.getDownloadStateEnum());
        assertEquals("Buy free", button().getText().toString());
    }

    @Test
    public void automaticDeleteRemovesOnlyPublicationsUnreadForThePeriod() throws Exception {
        PublicationStore store = LibraryCpgManager.getInstance().getEntity(PublicationStore.class);
        // No activity is involved: the sync runs through the manager singleton, and the test waits
        // until the store returns the three served publications.
        LibraryCpgManager.getInstance().performSync();
        TestSupport.waitFor(() -> store.getAllPublicationsFromContentServer(null).size() == 3);
        // Both publications were downloaded a month ago, but one was last read ten days ago and
        // the other two days ago.
        Publication old = downloaded(store.getAllPublicationsFromContentServer(null).get(2), 10);
        Publication recent = downloaded(store.getAllPublicationsFromContentServer(null).get(0), 2);
        LibraryCpgManager manager = (LibraryCpgManager) LibraryCpgManager.getInstance();

        // Before the period preference is written, a run removes nothing. Idling the looper lets
        // any posted work run before the count is taken.
        manager.performAutomaticDeletePublications();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, store.getDownloadedPublications().size());

        // commit() writes the one-week period synchronously, so the next run reads it. Only the
        // publication read ten days ago is past a week.
        manager.getSharedPreferences().edit().putInt("automatic_delete_value", AutomaticDeleteValue.ONE_WEEK.toInt()).commit();
        manager.performAutomaticDeletePublications();
        TestSupport.waitFor(() -> old.getDownloadStateEnum() == NONE);
        assertFalse(new File(old.getStorageRootPath()).exists());
        assertEquals(FINISHED, recent.getDownloadStateEnum());
        assertTrue(new File(recent.getStorageRootPath()).exists());
    }

    /** Marks the publication downloaded a month ago and read the given days ago, with a storage folder. */
    private static Publication downloaded(Publication publication, int daysAgo) {
        // mkdirs must report that it created the folder, so the storage root must not exist
        // beforehand.
        assertTrue(new File(publication.getStorageRootPath()).mkdirs());
        publication.setDownloadStateEnum(FINISHED);
        // 30 * 86400000L is thirty days in milliseconds. The long literal matters, because
        // 2,592,000,000 would overflow int.
        publication.setDownloadDate(new Date(System.currentTimeMillis() - 30 * 86400000L));
        publication.setLastReadDate(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        publication.update();
        return publication;
    }

    /** Launches the library and downloads the free publication (third row) from its row: no toast there. */
    private void downloadFromLibrary() throws Exception {
        library = TestSupport.launch();
        list = library.findViewById(R.id.library_view);
        // All three rows are laid out when the wait ends, so list child 2 is the third
        // publication's row.
        TestSupport.waitFor(() -> list.getChildCount() == 3);
        publication = (Publication) list.getItemAtPosition(2);
        button().performClick();
        TestSupport.waitFor(() -> publication.getDownloadStateEnum() == FINISHED);
        assertNull(ShadowToast.getLatestToast());
    }

    private TextView button() {
        return list.getChildAt(2).findViewById(R.id.library_item_action_button);
    }

    /** Taps the row's "Read"; returns the intent the library starts the reader with. */
    private Intent tapRead() {
        assertEquals("Read", button().getText().toString());
        button().performClick();
        // Taken from the library's started-activity queue, so the reader is launched with the
        // intent the library actually built.
        Intent open = shadowOf(library).getNextStartedActivity();
        assertEquals(PublicationReaderActivity.class.getName(), open.getComponent().getClassName());
        return open;
    }
}
