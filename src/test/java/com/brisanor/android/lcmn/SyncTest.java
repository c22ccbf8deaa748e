/*
 * Tests the sync against a content server that serves a copy of its data folder, so tests can edit
 * or delete the sync file freely. The instance registers on the default EventBus and keeps every
 * sync event and downloaded-publication-updated event in arrival order. sync() starts one sync
 * through the manager singleton and returns the first event that arrives after it. The tests check
 * change counts and what reaches the database through the stores. They also check that a pull to
 * refresh shows server changes, and that a failing or stopped server gives failed syncs while the
 * stored library remains.
 */
package com.brisanor.android.lcmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brisanor.android.lcmn.events.DownloadedPublicationUpdatedEvent;
import com.brisanor.android.lcmn.events.SyncEvent;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.DeviceStore;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;
import com.brisanor.stubs.contentserver.ContentServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Copy of the server data. changeServerData rewrites its sync file, and the failure test
     * deletes it.
     */
    private File data;
    private ContentServer server;
    /**
     * Indexes into this list count every sync since setUp, including syncs started by activities.
     */
    private final List<SyncEvent> syncEvents = new ArrayList<>();
    private final List<DownloadedPublicationUpdatedEvent> updatedEvents = new ArrayList<>();

    public void onEvent(SyncEvent event) {
        syncEvents.add(event);
    }

    public void onEvent(DownloadedPublicationUpdatedEvent event) {
        updatedEvents.add(event);
    }

    @Before
    public void setUp() throws Exception {
        data = TestSupport.copyServerData();
        server = TestSupport.startServer(data);
        TestSupport.connectNetwork();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this instance from receiving the next test's events through the
        // shared default bus.
        EventBus.getDefault().unregister(this);
        // Null when the failure test has already stopped the server.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void firstSyncFillsTheDatabaseAndAnUnchangedOneCountsNothing() {
        SyncEvent event = sync();

        assertTrue(event.success);
        assertEquals(11, event.changesCount);
        DaoSession session = entity(LibraryPersistentStore.class).getReadableSession();
        assertEquals(3, session.getPublicationDao().count());
        assertEquals(2, session.getTitleDao().count());
        assertEquals(2, session.getTagDao().count());
        assertEquals(2, session.getSubscriptionDao().count());
        assertEquals(server.getBaseUrl() + "/login",
                entity(ConfigurationStore.class).anyApplicationConfiguration().getLoginServiceURL());
        assertFalse(entity(DeviceStore.class).anyDevice().getIsSandbox());
        Publication publication = entity(PublicationStore.class).getPublicationWithProductIdentifier(
                "com.brisanor.library.cityweekly.2024.03");
        assertEquals("City Weekly", publication.getTitle().getName());
        assertEquals(server.getBaseUrl() + "/files/cover-3.png", publication.getCoverURL());

        // A second sync with nothing changed on the server still succeeds but counts zero changes.
        event = sync();
        assertTrue(event.success);
        assertEquals(0, event.changesCount);
    }

    @Test
    public void pullToRefreshAfterServerChangesShowsThem() throws Exception {
        sync();
        Publication downloaded = entity(PublicationStore.class).getPublicationWithProductIdentifier(
                "com.brisanor.library.cityweekly.2024.01");
        // Saved as downloaded at version 1, so raising the server version to 2 affects a
        // downloaded publication.
        downloaded.setDownloadStateEnum(PublicationDownloadState.FINISHED);
        downloaded.setDownloadedVersion(1);
        downloaded.update();
        changeServerData();
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        try {
            SwipeRefreshLayout refresh = library.get().findViewById(R.id.swipe_container);
            // Calls the refresh listener directly. The sync started here is the second event,
            // after the one from the test's own sync().
            pull(refresh);
            TestSupport.waitFor(() -> syncEvents.size() == 2);
            // A second of looper time lets the library stop the spinner after the sync ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(refresh.isRefreshing());

            assertTrue(syncEvents.get(1).success);
            // Four changes, one for each edit that changeServerData makes to the served data.
            assertEquals(4, syncEvents.get(1).changesCount);
            // Only the downloaded publication whose version rose raises an update event. The
            // library then shows an alert titled with that publication's name.
            assertEquals(1, updatedEvents.size());
            assertEquals(1, updatedEvents.get(0).publication.getRecordId());
            assertEquals("City Weekly 1/2024", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            // The added publication joins the list, and the logically deleted one leaves both the
            // list and the store.
            assertEquals(List.of("City Weekly 4/2024", "City Weekly 3/2024", "City Weekly 1/2024"), TestSupport.publicationNames(library.get()));
            assertNull(entity(PublicationStore.class).getPublicationWithProductIdentifier(
                    "com.brisanor.library.gardenmonthly.2024.02"));
            // Waited on rather than asserted at once: the test keeps polling until the store
            // returns a banner image.
            TestSupport.waitFor(() -> entity(SubscriptionStore.class).readSubscriptionBannerImage() != null);
        } finally {
            library.pause().stop().destroy();
        }
    }

    @Test
    public void failingOrUnreachableServerGivesFailedSyncAndLibraryKeepsItsData() throws Exception {
        sync();
        // With the served sync file gone, the next sync fails and counts zero changes.
        Files.delete(new File(data, "sync.json").toPath());
        SyncEvent event = sync();
        assertFalse(event.success);
        assertEquals(0, event.changesCount);

        // The server is stopped and nulled so tearDown skips it. The splash's sync then becomes
        // the third event and fails, while the library still lists the three publications stored
        // by the first sync.
        server.stop();
        server = null;
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class)
                .create().start().postCreate(null).resume();
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class,
                TestSupport.nextStarted(splash.get())).setup();
        try {
            assertFalse(syncEvents.get(2).success);
            assertEquals(0, syncEvents.get(2).changesCount);
            assertEquals(3, TestSupport.publicationNames(library.get()).size());
        } finally {
            library.pause().stop().destroy();
            splash.pause().stop().destroy();
        }
    }

    private SyncEvent sync() {
        // The list size before the call marks where this sync's event will land, so events
        // collected earlier are ignored.
        int before = syncEvents.size();
        LibraryCpgManager.getInstance().performSync();
        TestSupport.waitFor(() -> syncEvents.size() > before);
        return syncEvents.get(before);
    }

    private static <T> T entity(Class<T> cls) {
        return LibraryCpgManager.getInstance().getEntity(cls);
    }

    /** On the server: a subscription banner in the configuration, publication 1 gets version 2, publication 2 is deleted, publication 4 is added. */
    private void changeServerData() throws Exception {
        File file = new File(data, "sync.json");
        JSONObject document = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        byte[] banner = Files.readAllBytes(new File(data, "files/cover-1.png").toPath());
        // The configuration and each edited publication get a new modification date, and the
        // banner is the bytes of a served cover image encoded as Base64 text.
        document.getJSONObject("app").put("modificationDate", 1717300000000L)
                .put("subscriptionBanner", Base64.getEncoder().encodeToString(banner));
        JSONArray publications = document.getJSONArray("publications");
        publications.getJSONObject(0).put("version", 2).put("modificationDate", 1717300000000L);
        publications.getJSONObject(1).put("deletedLogical", true).put("modificationDate", 1717300000000L);
        // The copy goes through a JSON string, so editing it leaves the third publication in the
        // array unchanged. The copy then gets its own record id, name, release date, product
        // identifier and archive.
        JSONObject added = new JSONObject(publications.getJSONObject(2).toString())
                .put("recordId", 4).put("name", "City Weekly 4/2024").put("releaseDate", 1713052800000L)
                .put("productIdentifier", "com.brisanor.library.cityweekly.2024.04").put("archive", "publication-3.zip");
        publications.put(added);
        Files.write(file.toPath(), document.toString().getBytes("UTF-8"));
    }

    /** What the refresh layout does at the end of a pull (its spinner animation never ends under Robolectric). */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // Reads the layout's private listener field by reflection and invokes it, skipping the
        // pull gesture. This depends on the field name inside the SwipeRefreshLayout library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
