/*
 * Exercises the publication downloader against a local content server that serves the test's data
 * folder, covering a full download, cancellation at three moments, and three kinds of server
 * failure. Each test syncs the library to get the City Weekly publication and attaches an Observer
 * that records the stored state, progress and text on every progress callback. It then starts a
 * download and polls the stored state. Because states() collapses repeated states, expectations
 * are short sequences such as WAITING, DOWNLOADING, UNPACKING, FINISHED. The main looper is idled
 * explicitly wherever queued or delayed callbacks must run before an assertion.
 */
package com.brisanor.android.lcmn.models;

import static com.brisanor.android.lcmn.models.database.PublicationDownloadState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.*;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.stubs.contentserver.ContentServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.zip.*;

@RunWith(RobolectricTestRunner.class)
public class PublicationDownloaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The downloader's partial file in the cache folder; the cancel and error tests watch it
     * appear and wait for it to be removed.
     */
    private final File partial = new File(context.getCacheDir(), "1.download");
    private File data;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // The server serves the data folder, so writing or deleting files under it changes what
        // the download receives; the network is marked connected last, once the server is up.
        data = TestSupport.copyServerData();
        server = TestSupport.startServer(data);
        TestSupport.connectNetwork();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadShowsProgressStoresFilesAndDataAndNotifies() throws Exception {
        // Archive length in MB, used for the expected status text. At the end of the download,
        // both the downloaded and the total amounts equal this value.
        float mb = writeLargeArchive() / (1024f * 1024f);
        Publication publication = syncedPublication();
        Observer observer = new Observer(publication);
        publication.getDownloader().initiateDownload();
        TestSupport.waitFor(() -> publication.getDownloadStateEnum() == FINISHED);

        // Order matters: the state must pass through each stage exactly once, with repeats already
        // collapsed by states().
        assertEquals(List.of(WAITING, DOWNLOADING, UNPACKING, FINISHED), observer.states());
        // the download fills the progress up to 0.7, unpacking the rest
        List<Object[]> loading = observer.calls(DOWNLOADING);
        List<Object[]> unpacking = observer.calls(UNPACKING);
        // More than three calls per stage shows that progress arrives in steps rather than as a
        // single jump.
        assertTrue(loading.size() > 3 && unpacking.size() > 3);
        // The last download call stops at 0.7, and its text shows the downloaded and the total MB
        // as the same number.
        assertArrayEquals(new Object[]{DOWNLOADING, 0.7f, context.getString(R.string.Library_DownloadProgress_Text, mb, mb)},
                loading.get(loading.size() - 1));
        // Unpacking starts where the download stopped and ends at 1; the 0.001 tolerance absorbs
        // float rounding from the summed steps.
        assertEquals(0.7f, (float) unpacking.get(0)[1], 0);
        assertEquals(1f, (float) unpacking.get(unpacking.size() - 1)[1], 0.001f);

        // Reloads from the database, so the assertions below check stored values rather than the
        // in-memory object.
        publication.refresh();
        assertEquals(FINISHED, publication.getDownloadStateEnum());
        // 4 << 20 is 4,194,304 bytes, the four 1 MB entries as unpacked, not the slightly
        // different length of the zip itself.
        assertEquals(4 << 20, (long) publication.getSizeInBytes());
        assertEquals(1, (int) publication.getDownloadedVersion());
        assertNotNull(publication.getDownloadDate());
        assertEquals(publication.getDownloadDate(), publication.getLastReadDate());

        // finished in the background: a notification that opens the reader, no toast
        Intent open = shadowOf(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(publication.getId().intValue()).contentIntent).getSavedIntent();
        // The notification is looked up by the publication's id, and its content intent must open
        // the reader for this product identifier.
        assertEquals(PublicationReaderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(publication.getProductIdentifier(), open.getStringExtra("extra_publication_identifier"));
        assertNull(ShadowToast.getLatestToast());
        // in the foreground outside the library: a toast
        ApplicationManager.getInstance().activityResumed();
        publication.getDownloader().attemptToTriggerDownloadFinishNotifications();
        assertEquals("City Weekly 1/2024 - ready to read", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelMidwayReturnsToNoneAndRemovesPartialFile() throws Exception {
        writeLargeArchive();
        Publication publication = syncedPublication();
        Observer observer = new Observer(publication);
        // cancelled before the path has come back: no download starts
        publication.getDownloader().initiateDownload();
        publication.getDownloader().cancelDownload();
        // Waits up to 1500 × 10 ms = 15 s for the background answer to be posted to the main
        // looper; the loop ends early once the looper has work.
        for (int i = 0; i < 1500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle()); // the path's answer is due
        // Running the queued answer now lets the earlier cancel take effect, so the stored state
        // becomes CANCELED without any DOWNLOADING.
        shadowOf(Looper.getMainLooper()).idle();
        publication.refresh(); // as stored
        assertEquals(CANCELED, publication.getDownloadStateEnum());
        // Advancing 500 ms of looper time lets the delayed return from CANCELED to NONE happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of(WAITING, CANCELED, NONE), observer.states());

        for (PublicationDownloadState at : List.of(DOWNLOADING, UNPACKING)) {
            // Clearing the list makes states() cover only this round.
            observer.calls.clear();
            // Cancels from inside the progress callback once the chosen stage is reached and the
            // partial file exists, so cancellation hits a download that is truly underway.
            observer.onCall = () -> {
                if (publication.getDownloadStateEnum() == at && partial.exists()) {
                    publication.getDownloader().cancelDownload();
                }
            };
            publication.getDownloader().initiateDownload();
            // Waits for both the stored CANCELED state and the removal of the partial file.
            TestSupport.waitFor(() -> publication.getDownloadStateEnum() == CANCELED && !partial.exists());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            List<Object> states = observer.states();
            assertEquals(List.of(at, CANCELED, NONE), states.subList(states.size() - 3, states.size()));
            // A cancel while downloading must leave no storage folder behind; for UNPACKING only
            // the last three states are checked.
            if (at == DOWNLOADING) {
                assertEquals(List.of(WAITING, DOWNLOADING, CANCELED, NONE), states);
                assertFalse(new File(publication.getStorageRootPath()).exists());
            }
        }
    }

    @Test
    public void serverErrorsEndInErrorThenNone() throws Exception {
        Publication publication = syncedPublication();
        Observer observer = new Observer(publication);
        File archive = new File(data, "files/publication-1.zip");
        // the archive is missing on the server, then it is no zip, then the server is down
        assertTrue(archive.delete());
        assertEquals(List.of(WAITING, DOWNLOADING, ERROR, NONE), failedDownload(publication, observer));
        // Three bytes are not a zip, so the failure shows up only during UNPACKING.
        Files.write(archive.toPath(), new byte[]{1, 2, 3});
        assertEquals(List.of(WAITING, DOWNLOADING, UNPACKING, ERROR, NONE), failedDownload(publication, observer));
        // Waits until the failed round's partial file is gone so that it cannot affect the next
        // round.
        TestSupport.waitFor(() -> !partial.exists());
        // With the server stopped, the error comes before DOWNLOADING is ever reached.
        server.stop();
        assertEquals(List.of(WAITING, ERROR, NONE), failedDownload(publication, observer));
    }

    /**
     * Runs one download round that is expected to fail. It waits for ERROR, then advances 500 ms
     * of looper time so the later NONE is recorded before the states are returned.
     */
    private List<Object> failedDownload(Publication publication, Observer observer) {
        observer.calls.clear();
        publication.getDownloader().initiateDownload();
        TestSupport.waitFor(() -> publication.getDownloadStateEnum() == ERROR);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return observer.states();
    }

    private Publication syncedPublication() {
        // The store is fetched before the sync. Polling is needed because the publication appears
        // only after the asynchronous sync writes it.
        PublicationStore store = LibraryCpgManager.getInstance().getEntity(PublicationStore.class);
        LibraryCpgManager.getInstance().performSync();
        String id = "com.brisanor.library.cityweekly.2024.01";
        TestSupport.waitFor(() -> store.getPublicationWithProductIdentifier(id) != null);
        return store.getPublicationWithProductIdentifier(id);
    }

    /** Makes the served publication-1.zip four entries of 1 MB, downloaded in many chunks; returns its size. */
    private long writeLargeArchive() throws IOException {
        File archive = new File(data, "files/publication-1.zip");
        byte[] filler = new byte[1 << 20];
        // The fixed seed gives the same bytes on every run. Random data barely compresses, so the
        // archive stays near 4 MB.
        new Random(1).nextBytes(filler);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            for (int i = 0; i < 4; i++) {
                out.putNextEntry(new ZipEntry("part" + i));
                out.write(filler);
            }
        }
        return archive.length();
    }

    /** Records the state, progress and text of each call it gets. */
    private static class Observer implements PublicationDownloader.PublicationDownloadObserver {
        /**
         * Each entry is {state, progress, text}. The state is read from the publication at call
         * time, because the callback does not pass it.
         */
        final List<Object[]> calls = new ArrayList<>();
        final Publication publication;
        /**
         * Hook run after each recorded call; the cancel test replaces it to act in the middle of a
         * download.
         */
        Runnable onCall = () -> { };

        Observer(Publication publication) {
            this.publication = publication;
            publication.getDownloader().addDownloadObserver(this);
            // Drops any calls made while the observer was being registered, so recording starts
            // empty.
            calls.clear();
        }

        List<Object> states() {
            List<Object> states = new ArrayList<>();
            // Collapses runs of the same state, for example W, D, D, U gives W, D, U; identity
            // comparison is enough for enum constants.
            calls.forEach(c -> { if (states.isEmpty() || states.get(states.size() - 1) != c[0]) states.add(c[0]); });
            return states;
        }

        List<Object[]> calls(Object state) {
            return calls.stream().filter(call -> call[0] == state).toList();
        }

        public void setDownloadProgress(float progress, String statusText) {
            calls.add(new Object[]{publication.getDownloadStateEnum(), progress, statusText});
            // Runs after the call is recorded, so a cancel started by the hook follows the
            // recorded state.
            onCall.run();
        }

        public void setDownloadStateEnabled(boolean enabled, boolean animated) { }

        public boolean isDownloadingStateEnabled() { return false; }

        public void updateActionButton() { }
    }
}
