/*
 * Exercises the library screen through Robolectric, against a content server started before each
 * test. It covers the publication list and tag filter, and the row button's label and click
 * outcome as purchase and download state change. It also covers intents delivered to a running
 * library, the options menu, migration of files from an older layout, and the banner on large
 * screens. Most tests enter through start(), which drives the splash screen and opens the library
 * with the intent the splash starts. The controller field holds the current library so tearDown
 * can close it; rows are reached through button(), which scrolls them into view first.
 */
package com.brisanor.android.lcmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.brisanor.android.cmn.parsers.schema.CoverpageHyperlinkSchema;
import com.brisanor.android.lcmn.events.AuthenticationStatusChangedEvent;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.ui.PriceActionButton;
import com.brisanor.android.lcmn.ui.TagsRecyclerView;
import com.brisanor.stubs.contentserver.ContentServer;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    /**
     * Short alias for the finished download state, which most of the waits compare against.
     */
    private static final PublicationDownloadState FINISHED = PublicationDownloadState.FINISHED;
    private ContentServer server;
    /**
     * Set by open() and replaced on each call; it stays null only when a test never opened the
     * library, which tearDown checks.
     */
    private ActivityController<LibraryActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.connectNetwork();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The library goes through pause, stop and destroy in lifecycle order before the
            // server is stopped.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void listAndTagFilterRememberedAcrossRestart() {
        LibraryActivity activity = start();
        assertEquals(List.of("City Weekly 3/2024", "Garden Monthly 2/2024", "City Weekly 1/2024"), TestSupport.publicationNames(activity));
        // the banner is for large layouts only
        assertNull(shadowOf((WebView) activity.findViewById(R.id.library_banner_view)).getLastLoadDataWithBaseURL());

        ((TagsRecyclerView) activity.findViewById(R.id.tagsRecyclerView)).selectScrollTo(3); // Lifestyle
        // Selecting tag position 3 narrows the live list to the two publications carrying that
        // tag, with no restart needed.
        assertEquals(List.of("City Weekly 3/2024", "Garden Monthly 2/2024"), TestSupport.publicationNames(activity));

        // The first library is fully destroyed before a new one opens with a plain intent. Any
        // filter seen afterwards can therefore only come from what the app stored, not from live
        // activity state.
        controller.pause().stop().destroy();
        activity = open(new Intent(activity, LibraryActivity.class));
        assertEquals(List.of("City Weekly 3/2024", "Garden Monthly 2/2024"), TestSupport.publicationNames(activity));

        // Position 1 is the second row of the filtered list. Its download state is changed and
        // saved with update(), so that selecting tag position 0 has something to match.
        Publication garden = item(activity, 1);
        garden.setDownloadStateEnum(FINISHED);
        garden.update();
        ((TagsRecyclerView) activity.findViewById(R.id.tagsRecyclerView)).selectScrollTo(0); // Downloaded
        // Only the publication just saved as finished remains, which shows the position-0 tag
        // reads the download state from the database.
        assertEquals(List.of("Garden Monthly 2/2024"), TestSupport.publicationNames(activity));
    }

    @Test
    public void sandboxPublicationIsKeptOutOfTags() {
        LibraryActivity activity = start();
        Publication garden = item(activity, 1);
        // The publication is saved as sandbox while keeping its tag, so the tag result below must
        // drop it for that reason alone.
        garden.setIsSandbox(true);
        garden.update();
        ((TagsRecyclerView) activity.findViewById(R.id.tagsRecyclerView)).selectScrollTo(3); // Lifestyle
        assertEquals(List.of("City Weekly 3/2024"), TestSupport.publicationNames(activity));
    }

    @Test
    public void rowButtonFollowsPublicationState() {
        LibraryActivity activity = start();
        // Position 2 is the free publication. The wait below polls this same object until the
        // download started by the click reaches finished.
        Publication free = item(activity, 2);
        PriceActionButton button = button(activity, 2);
        assertEquals("Buy free", button.getText().toString());
        // The click records the free purchase type at once, which the next assertion checks before
        // the download has finished.
        button.performClick();
        assertEquals(PurchaseType.FREE, free.getPurchaseTypeEnum());
        TestSupport.waitFor(() -> free.getDownloadStateEnum() == FINISHED);
        // button() is called again instead of reusing the earlier view, because the row may be
        // rebound or replaced after the state change.
        assertEquals("Read", button(activity, 2).getText().toString());
        button(activity, 2).performClick();
        // The Read button of a downloaded publication starts the reader with that publication's
        // product identifier.
        assertReaderStarted(activity, free);

        // priced, with no store price: sold by the subscriptions on sale, else unavailable
        button = button(activity, 1);
        assertEquals("Soon", button.getText().toString());
        button.performClick();
        assertAlert(R.string.Library_SubscriptionOnlyAlert_Body);
        // Taking every subscription off sale removes the last way this priced publication could be
        // sold.
        for (Subscription subscription : Subscription.getDao().loadAll()) {
            subscription.setClearedForSale(false);
            subscription.update();
        }
        // The pause and resume lets the library pick up the database change before the row is read
        // again.
        controller.pause().resume();
        button = button(activity, 1);
        assertEquals("Unavailable", button.getText().toString());
        button.performClick();
        assertAlert(R.string.Library_PriceUnavailableAlert_Body);
        // The unavailable alert leaves the publication as it was, and no download is started.
        assertEquals(PublicationDownloadState.NONE, item(activity, 1).getDownloadStateEnum());

        Publication bought = item(activity, 0);
        // Once this purchase type is saved and the library refreshed, the row offers Download, and
        // clicking it brings the publication to finished.
        bought.setPurchaseTypeEnum(PurchaseType.MARKET_NON_CONSUMABLE);
        bought.update();
        controller.pause().resume();
        assertEquals("Download", button(activity, 0).getText().toString());
        button(activity, 0).performClick();
        TestSupport.waitFor(() -> bought.getDownloadStateEnum() == FINISHED);
    }

    @Test
    public void handleIntentBranches() {
        LibraryActivity activity = start();
        // newIntent delivers an intent to the already running library. A message extra is shown as
        // an alert carrying exactly that text.
        controller.newIntent(new Intent().putExtra("message", "Hello reader"));
        assertEquals("Hello reader", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // a purchase link to a free publication downloads it
        Publication free = item(activity, 2);
        // The schema bundle carries a link type and a product identifier. A purchase link to a
        // free publication records the free purchase and downloads it, as its Buy button would.
        Bundle link = new Bundle();
        link.putInt("extra_schema_identifier", CoverpageHyperlinkSchema.Type.PUBLICATIONS_PURCHASE.toInt());
        link.putString("extra_schema_publication_id", free.getProductIdentifier());
        controller.newIntent(new Intent().putExtra("extra_schema_bundle", link));
        assertEquals(PurchaseType.FREE, free.getPurchaseTypeEnum());
        TestSupport.waitFor(() -> free.getDownloadStateEnum() == FINISHED);

        // a new publication opens in the reader only when it is downloaded
        controller.newIntent(newPublication(item(activity, 1)));
        assertNull(nextReader(activity));
        controller.newIntent(newPublication(free));
        assertReaderStarted(activity, free);
    }

    @Test
    public void menuFollowsConfiguration() {
        // Opened straight from an intent, skipping the splash, so the menu is checked before the
        // sync that performSync triggers below.
        LibraryActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class));
        assertFalse(activity.getLoginButtonMenuItem().isVisible());
        assertFalse(activity.getInfoScreenItem().isVisible());
        assertFalse(activity.getSubscriptionItem().isVisible());
        assertTrue(activity.getRestorePurchasesItem().isVisible());
        assertTrue(activity.getFeedbackItem().isVisible());
        assertTrue(activity.getSettingsItem().isVisible());

        activity.performSync(); // a pull on the list
        // The wait ends once the login item turns visible. By then the info and subscription items
        // are expected to be visible too, and the list to hold three publications.
        TestSupport.waitFor(() -> activity.getLoginButtonMenuItem().isVisible());
        assertTrue(activity.getInfoScreenItem().isVisible());
        assertTrue(activity.getSubscriptionItem().isVisible());
        assertEquals(3, TestSupport.publicationNames(activity).size());

        // the login icon follows the login state
        assertEquals(R.drawable.ic_login, shadowOf(activity.getLoginButtonMenuItem().getIcon()).getCreatedFromResId());
        // An authentication change posted on the default bus swaps the login icon. The icon is
        // identified by the drawable resource it was created from.
        EventBus.getDefault().post(new AuthenticationStatusChangedEvent(true));
        assertEquals(R.drawable.ic_logout, shadowOf(activity.getLoginButtonMenuItem().getIcon()).getCreatedFromResId());
    }

    @Test
    public void oldDataIsMigratedAfterSync() throws Exception {
        LibraryActivity activity = start();
        Publication publication = item(activity, 1);
        assertEquals("Soon", button(activity, 1).getText().toString());
        // A folder named after the record id under issues, holding a pages file, is set up as data
        // in an older storage layout.
        File old = new File(activity.getFilesDir(), "issues/" + publication.getRecordId());
        old.mkdirs();
        Files.writeString(new File(old, "pages.json").toPath(), "{\"pages\":[]}");

        activity.performSync();
        // The wait lasts until the latest alert exists and is no longer showing, which means the
        // migration dialog has been opened and closed again.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Library_InitialMigrationAlert_Title), shadowOf(alert).getTitle().toString());
        // After migration the bar stands at 100, and the publication is marked finished with its
        // pages file under its own storage root. The old issues folder is removed entirely.
        assertEquals(100, ((ProgressBar) alert.findViewById(R.id.progressBar)).getProgress());
        assertEquals(FINISHED, publication.getDownloadStateEnum());
        assertTrue(new File(publication.getStorageRootPath(), "pages.json").exists());
        assertFalse(new File(activity.getFilesDir(), "issues").exists());
        assertEquals("Read", button(activity, 1).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void largeLayoutBannerLoadsConfiguredScript() {
        LibraryActivity activity = start();
        // The sw600dp qualifier selects the large layout. There, the banner web view loads the
        // configured script with the configured referer as its base URL.
        ApplicationConfiguration configuration = ApplicationConfiguration.getDao().loadAll().get(0);
        ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) activity.findViewById(R.id.library_banner_view))
                .getLastLoadDataWithBaseURL();
        assertTrue(load.data.contains(configuration.getLibraryBannerScript()));
        assertEquals(configuration.getHttpReferer(), load.baseUrl);
    }

    /** As the launcher does: the splash screen syncs and opens the library. */
    private LibraryActivity start() {
        // The splash is driven through create, start, postCreate and resume. The intent it started
        // is taken before it is torn down, and the library is opened with that intent.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class)
                .create().start().postCreate(null).resume();
        Intent next = TestSupport.nextStarted(splash.get());
        splash.pause().stop().destroy();
        return open(next);
    }

    private LibraryActivity open(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible. Idling
        // the main looper afterwards runs the work posted during startup before the activity is
        // returned.
        controller = Robolectric.buildActivity(LibraryActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Intent newPublication(Publication publication) {
        // These two extras announce a new publication and name it by its product identifier.
        return new Intent().putExtra("new_publication_available", true)
                .putExtra("product-identifier", publication.getProductIdentifier());
    }

    private static Publication item(LibraryActivity activity, int position) {
        // Reads the adapter's item, so the row need not be on screen. The cast holds because the
        // library adapter holds Publication objects.
        return (Publication) ((ListView) activity.findViewById(R.id.library_view)).getAdapter().getItem(position);
    }

    /** The button of the row on screen. */
    private static PriceActionButton button(LibraryActivity activity, int position) {
        ListView list = activity.findViewById(R.id.library_view);
        // Selecting the position scrolls the row into view, and a second of looper time lets it be
        // laid out. The child index is the position minus the first visible position; for example,
        // position 2 with first visible 0 gives child 2.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.library_item_action_button);
    }

    private static void assertAlert(int messageResId) {
        // Fails unless the latest alert is showing with the given message. The alert is dismissed
        // before the test continues.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(alert.getContext().getString(messageResId), shadowOf(alert).getMessage().toString());
        alert.dismiss();
    }

    private static void assertReaderStarted(LibraryActivity activity, Publication publication) {
        assertEquals(publication.getProductIdentifier(), nextReader(activity).getStringExtra("extra_publication_identifier"));
    }

    /** The next reader started; other started activities (the permission request) are skipped. */
    private static Intent nextReader(LibraryActivity activity) {
        // Each call to getNextStartedActivity removes that intent from the queue, so intents
        // passed over here are lost to later checks. Returns null once the queue runs out without
        // a reader.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(PublicationReaderActivity.class.getName())) {
                return intent;
            }
        }
        return null;
    }
}
