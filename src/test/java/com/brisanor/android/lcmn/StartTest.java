/*
 * Checks the app's entry. Launching from the launcher must end on the library, with three served
 * publications and the named tags at positions 2 and 3. A splash screen destroyed right after
 * create must still let its sync finish but start no activity. To learn when that sync ends, the
 * test instance registers on the default EventBus, whose main-thread handler sets synced.
 */
package com.brisanor.android.lcmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brisanor.android.lcmn.events.SyncEvent;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.ui.TagsRecyclerView;
import com.brisanor.android.lcmn.ui.adapters.TagsAdapter;
import com.brisanor.stubs.contentserver.ContentServer;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.connectNetwork();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherReachesLibraryWithServedData() throws Exception {
        Activity activity = TestSupport.launch();

        assertTrue(activity instanceof LibraryActivity);
        ListAdapter publications = ((ListView) activity.findViewById(R.id.library_view)).getAdapter();
        assertEquals(3, publications.getCount());
        assertEquals("City Weekly 3/2024", ((Publication) publications.getItem(0)).getName());
        TagsAdapter tags = (TagsAdapter) ((TagsRecyclerView) activity.findViewById(R.id.tagsRecyclerView)).getAdapter();
        assertEquals("News", tags.getItemData(2).getName());
        assertEquals("Lifestyle", tags.getItemData(3).getName());
    }

    /**
     * Written by the bus handler and polled by waitFor. Nothing resets it, since each test runs on
     * a fresh instance.
     */
    private boolean synced;

    public void onEventMainThread(SyncEvent event) {
        synced = true;
    }

    @Test
    public void splashLeftBeforeSyncOpensNothing() {
        EventBus.getDefault().register(this);
        // The splash is created and destroyed without start or resume. Waiting for the sync event
        // before checking shows the sync had time to finish and still opened nothing.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).create();
        splash.destroy();
        TestSupport.waitFor(() -> synced);
        EventBus.getDefault().unregister(this);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
