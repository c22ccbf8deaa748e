/*
 * Robolectric tests of the core runtime: the manager's per-class entity instances, NetworkRequest
 * and FileDownloadNetworkRequest against the ContentServer from TestSupport or a local HttpServer,
 * and the internet check's alert. start records a request's outcome in a two-slot array and run
 * polls it with TestSupport.waitFor. A test that starts the ContentServer keeps it in server so
 * tearDown stops it.
 */
package com.brisanor.android.cmn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.brisanor.android.cmn.managers.AbstractCpgManager;
import com.brisanor.android.cmn.network.*;
import com.brisanor.android.cmn.utils.NetworkUtil;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.TestSupport;
import com.brisanor.android.lcmn.stores.*;
import com.brisanor.stubs.contentserver.ContentServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.*;
import java.nio.file.Files;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class CoreRuntimeTest {
    private final String base = RuntimeEnvironment.getApplication().getString(R.string.content_server_url);
    private final File cache = RuntimeEnvironment.getApplication().getCacheDir();
    private ContentServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** Filled with the request's result or error, and whether it arrived on the main thread. */
    private static Object[] start(INetworkRequest request) {
        // Slot 1 is set before slot 0 in both callbacks, so once a poll sees slot 0 filled the
        // thread flag is already there.
        Object[] outcome = new Object[2];
        request.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
            public void onSuccess(Object result) { outcome[1] = Looper.myLooper() == Looper.getMainLooper(); outcome[0] = result; }
            public void onError(Exception e) { outcome[1] = Looper.myLooper() == Looper.getMainLooper(); outcome[0] = e; }
        });
        return outcome;
    }

    private static Object[] run(INetworkRequest request) {
        Object[] outcome = start(request);
        // Waits for a non-null result or error; a request succeeding with null would never end the
        // wait.
        TestSupport.waitFor(() -> outcome[0] != null);
        return outcome;
    }

    @Test
    public void entityProviderHandsOutOneInstancePerClass() throws Exception {
        AbstractCpgManager manager = LibraryCpgManager.getInstance();
        assertSame(RuntimeEnvironment.getApplication(), manager.getApplicationContext());
        PublicationStore store = manager.getEntity(PublicationStore.class);
        assertSame(store, manager.getEntity(PublicationStore.class));
        assertSame(manager, store.getProvider());
        // the sync asks for the persistent store from its background thread
        FutureTask<Object> background = new FutureTask<>(() -> manager.getEntity(LibraryPersistentStore.class));
        new Thread(background).start();
        assertSame(background.get(), manager.getEntity(LibraryPersistentStore.class));
    }

    private static NetworkRequest get(String url) {
        return new NetworkRequest() {
            protected Object performRequest() throws Exception {
                // readResponse supplies the body as a String on success and an exception with
                // message "HTTP <code>" otherwise, as the asserts below check.
                return readResponse((HttpURLConnection) new URL(url).openConnection());
            }
        };
    }

    @Test
    public void networkRequestCompletesOnMainThreadWithBodyOrHttpError() throws Exception {
        server = TestSupport.startServer();
        Object[] ok = run(get(base + "/sync"));
        assertEquals(true, ok[1]);
        assertTrue(((String) ok[0]).contains("\"publications\""));
        Object[] failed = run(get(base + "/files/none.png"));
        assertEquals(true, failed[1]);
        assertEquals("HTTP 404", ((Exception) failed[0]).getMessage());
    }

    @Test
    public void fileDownloadStreamsToFileWithProgressOrFailsOnHttpError() throws Exception {
        server = TestSupport.startServer();
        File target = new File(cache, "dl/publication-1.zip");
        FileDownloadNetworkRequest request = new FileDownloadNetworkRequest(base + "/files/publication-1.zip", target.getPath());
        int[] progress = new int[2];
        request.setProgressHandler((loaded, total) -> { progress[0] = loaded; progress[1] = total; });
        // A finished download reports the request object itself as its result.
        assertSame(request, run(request)[0]);

        byte[] served = Files.readAllBytes(new File("stubs/data/files/publication-1.zip").toPath());
        assertFalse(request.wasCanceled());
        assertArrayEquals(served, Files.readAllBytes(target.toPath()));
        // The last progress call has loaded equal to total, both the size of the served file.
        assertArrayEquals(new int[]{served.length, served.length}, progress);

        File missing = new File(cache, "dl/none.zip");
        Object[] failed = run(new FileDownloadNetworkRequest(base + "/files/none.zip", missing.getPath()));
        assertEquals("HTTP 404", ((Exception) failed[0]).getMessage());
        // A download that fails with HTTP 404 leaves no file at the target path.
        assertFalse(missing.exists());
    }

    @Test
    public void fileDownloadCanceledMidwayDeletesPartialFile() throws Exception {
        int chunk = 64 * 1024;
        CountDownLatch resume = new CountDownLatch(1);
        // serves half of its body, then waits until the test has canceled
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/big", exchange -> {
            // The declared length of 128 KiB tells the client the first 64 KiB are only half the
            // body.
            exchange.sendResponseHeaders(200, 2L * chunk);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[chunk]);
                out.flush();
                // Holds the second half back for up to 15 s, until the test counts the latch down.
                resume.await(15, TimeUnit.SECONDS);
                out.write(new byte[chunk]);
            } catch (Exception e) {
                // the client has gone
            }
        });
        slow.start();
        try {
            File target = new File(cache, "big.download");
            FileDownloadNetworkRequest request = new FileDownloadNetworkRequest(
                    "http://localhost:" + slow.getAddress().getPort() + "/big", target.getPath());
            int[] loaded = new int[1];
            request.setProgressHandler((bytes, total) -> loaded[0] = bytes);
            Object[] outcome = start(request);
            // The cancel comes only after some bytes reached the progress handler, so it hits a
            // download midway.
            TestSupport.waitFor(() -> loaded[0] > 0);
            request.cancel();
            resume.countDown();
            TestSupport.waitFor(() -> outcome[0] != null);

            // A canceled download still completes through onSuccess with the request, and
            // wasCanceled tells it apart.
            assertSame(request, outcome[0]);
            assertTrue(request.wasCanceled());
            assertFalse(target.exists());
            // Fewer bytes than the full 128 KiB were ever reported, so the cancel took effect
            // before the end.
            assertTrue(loaded[0] < 2 * chunk);
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void internetCheckAlertsOnlyWhenAskedAndOffline() {
        ActivityController<BaseAppCompatActivity> controller = Robolectric.buildActivity(BaseAppCompatActivity.class).setup();
        BaseAppCompatActivity activity = controller.get();
        // no id set: AbstractLibraryActivity leaves the Facebook SDK alone
        assertFalse(activity.isFacebookAppInitialized());

        // The test environment starts offline: without the alert flag no dialog appears, with it
        // an alert titled NoInternetConnectionAlert_Title does.
        assertFalse(NetworkUtil.checkInternetConnection(activity, false));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(NetworkUtil.checkInternetConnection(activity, true));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.NoInternetConnectionAlert_Title), shadowOf(alert).getTitle());
        alert.dismiss();

        TestSupport.connectNetwork();
        assertTrue(NetworkUtil.checkInternetConnection(activity, true));
        // Once online the check passes and shows no new dialog, so the latest one is still the
        // dismissed alert.
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().stop().destroy();
    }
}
