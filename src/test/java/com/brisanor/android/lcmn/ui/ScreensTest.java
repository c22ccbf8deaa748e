/*
 * Drives the library activity's menu screens — feedback, info, settings, preview and subscriptions
 * — against the local content server. Each test launches the library through TestSupport, and
 * every activity is tracked so tearDown can destroy it before the server stops. select opens a
 * screen the way a user would, by choosing the menu item and waiting for the shown fragment and
 * its view. top finds the screen as the fragment tagged "dialog" or the fragment in the content
 * view, so the same checks work for dialogs on large layouts and full-screen fragments otherwise.
 * The feedback and info tests check that the action bar is hidden while the screen shows and
 * returns after it closes.
 */
package com.brisanor.android.lcmn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.TestSupport;
import com.brisanor.android.lcmn.enums.AutomaticDeleteValue;
import com.brisanor.android.lcmn.managers.CoverpageDialogFragmentsManager;
import com.brisanor.android.lcmn.events.PublicationPreviewEvent;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.stubs.contentserver.ContentServer;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private File data;
    private ContentServer server;
    /**
     * Every activity started here, destroyed after each test so none outlives the server.
     */
    private final List<Activity> activities = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        data = TestSupport.copyServerData();
        server = TestSupport.startServer(data);
        TestSupport.connectNetwork();
    }

    @After
    public void tearDown() {
        activities.forEach(TestSupport::destroy);
        server.stop();
    }

    @Test
    public void feedbackChecksEmailThenSendsWithDiagnostics() throws Exception {
        AppCompatActivity library = launch();
        View screen = select(library, R.id.action_feedback).getView();
        assertFalse(library.getSupportActionBar().isShowing());
        EditText email = screen.findViewById(R.id.email_edit_text);
        // An empty address and one without @ are both rejected with a toast. The toast is reset so
        // the next round reads a fresh one, and the overlay staying GONE shows nothing was sent.
        for (String invalid : new String[]{"", "reader.example.org"}) {
            email.setText(invalid);
            screen.findViewById(R.id.submit_button).performClick();
            assertEquals(library.getString(R.string.FeedbackForm_InvalidEmailNotification_Text), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            assertEquals(View.GONE, screen.findViewById(R.id.send_overlay).getVisibility());
        }

        ((EditText) screen.findViewById(R.id.title_edit_text)).setText("Pages missing");
        email.setText("reader@example.org");
        ((EditText) screen.findViewById(R.id.description_edit_text)).setText("Page 3 is blank.");
        ((CheckBox) screen.findViewById(R.id.checkbox)).setChecked(true);
        screen.findViewById(R.id.submit_button).performClick();

        // The screen closes once the feedback is sent, so this waits for the server to receive it.
        TestSupport.waitFor(() -> top(library) == null);
        // The server stores each submission in its own folder under received, with the form fields
        // in fields.json.
        File received = new File(data, "received/feedback-1");
        String fields = new String(Files.readAllBytes(new File(received, "fields.json").toPath()));
        assertTrue(fields, fields.contains("Pages missing") && fields.contains("reader@example.org") && fields.contains("Page 3 is blank."));
        try (ZipFile zip = new ZipFile(new File(received, "diagnostics.zip"))) {
            assertNotNull(zip.getEntry("library.log"));
        }
        // Exactly one submission arrived, so the two rejected attempts never reached the server.
        assertEquals(1, new File(data, "received").list().length);
        assertTrue(library.getSupportActionBar().isShowing());
    }

    @Test
    public void infoShowsServedTextAndBackClosesIt() throws Exception {
        AppCompatActivity library = launch();
        View screen = select(library, R.id.action_info).getView();
        TextView text = screen.findViewById(R.id.info_text);
        // The text comes from the server, not from app resources.
        assertTrue(text.getText().toString().contains("Issues of the sample titles, served by the local content server."));
        assertFalse(library.getSupportActionBar().isShowing());

        library.onBackPressed();
        TestSupport.waitFor(() -> top(library) == null);
        assertTrue(library.getSupportActionBar().isShowing());

        // with a host app's plain activity in front, nothing is shown
        ApplicationManager.getInstance().setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        CoverpageDialogFragmentsManager.showInfoScreen();
        assertNull(top(library));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void settingsDialogKeepsChosenPeriodAcrossNewActivity() throws Exception {
        AppCompatActivity library = launch();
        DialogFragment settings = select(library, R.id.action_settings);
        assertNotNull(settings.getDialog());
        RadioGroup group = settings.getView().findViewById(R.id.automatic_delete_group);
        ((RadioButton) group.findViewWithTag(AutomaticDeleteValue.ONE_MONTH)).performClick();

        // the Back key on the dialog closes it; the action bar stays
        settings.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settings.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.waitFor(() -> top(library) == null);
        assertTrue(library.getSupportActionBar().isShowing());
        // The first activity is destroyed before the second opens, so the choice must come from
        // the stored preference rather than live state.
        TestSupport.destroy(library);

        AppCompatActivity next = track(Robolectric.buildActivity(LibraryActivity.class).setup().get());
        group = select(next, R.id.action_settings).getView().findViewById(R.id.automatic_delete_group);
        assertTrue(((RadioButton) group.findViewWithTag(AutomaticDeleteValue.ONE_MONTH)).isChecked());
        // The preference holds the value's int form, with -1 meaning no value is stored.
        assertEquals(AutomaticDeleteValue.ONE_MONTH.toInt(),
                LibraryCpgManager.getInstance().getSharedPreferences().getInt("automatic_delete_value", -1));
    }

    @Test
    public void previewOpensAgainAfterClose() throws Exception {
        AppCompatActivity library = launch();
        Publication publication = LibraryCpgManager.getInstance().getEntity(PublicationStore.class)
                .getPublicationWithProductIdentifier("com.brisanor.library.gardenmonthly.2024.02");
        // Runs twice to show the preview can be opened again after it is closed.
        for (int i = 0; i < 2; i++) {
            EventBus.getDefault().post(new PublicationPreviewEvent(publication));
            TestSupport.waitFor(() -> top(library) instanceof PreviewDialogFragment);
            View screen = top(library).getView();
            assertEquals("Garden Monthly 2/2024", ((TextView) screen.findViewById(R.id.preview_name)).getText().toString());
            LinearLayout previews = screen.findViewById(R.id.preview_images);
            assertEquals(1, previews.getChildCount());
            // Polling is needed because the preview image is set asynchronously.
            TestSupport.waitFor(() -> ((ImageView) previews.getChildAt(0)).getDrawable() != null);

            screen.findViewById(R.id.close_button).performClick();
            TestSupport.waitFor(() -> top(library) == null);
            assertTrue(library.getSupportActionBar().isShowing());
        }
    }

    @Test
    public void previewButtonFollowsDownload() throws Exception {
        AppCompatActivity library = launch();
        Publication free = LibraryCpgManager.getInstance().getEntity(PublicationStore.class)
                .getPublicationWithProductIdentifier("com.brisanor.library.cityweekly.2024.01");
        // Free publication: the price button offers the download, and after a click it eventually
        // reads "Read" once the download completes.
        EventBus.getDefault().post(new PublicationPreviewEvent(free));
        TestSupport.waitFor(() -> top(library) instanceof PreviewDialogFragment);
        PriceActionButton button = top(library).getView().findViewById(R.id.preview_price_button);
        assertEquals("Buy free", button.getText().toString());
        button.performClick();
        TestSupport.waitFor(() -> "Read".equals(button.getText().toString()));
    }

    @Test
    public void subscriptionsListsServedSubscriptions() throws Exception {
        AppCompatActivity library = launch();
        LinearLayout list = select(library, R.id.action_subscription).getView().findViewById(R.id.subscription_list);
        // Both served subscriptions are listed, in the order checked here.
        assertEquals(2, list.getChildCount());
        assertEquals("One month", ((TextView) list.getChildAt(0).findViewById(R.id.subscription_name)).getText().toString());
        assertEquals("One year", ((TextView) list.getChildAt(1).findViewById(R.id.subscription_name)).getText().toString());
    }

    private AppCompatActivity launch() throws Exception {
        return track(TestSupport.launch());
    }

    private AppCompatActivity track(Activity activity) {
        activities.add(activity);
        return (AppCompatActivity) activity;
    }

    /** Chooses the library menu's item as the user would and returns the screen it opens. */
    private static DialogFragment select(AppCompatActivity library, int itemId) {
        // The menu is found in the window's view tree; the item must be visible, and
        // onOptionsItemSelected must report that it handled the selection.
        MenuItem item = TestSupport.findActionMenu(library.getWindow().getDecorView()).getMenu().findItem(itemId);
        assertTrue(item.isVisible());
        assertTrue(library.onOptionsItemSelected(item));
        // Waits for both the fragment and its view, because the view is created after the fragment
        // is added.
        TestSupport.waitFor(() -> top(library) != null && top(library).getView() != null);
        return top(library);
    }

    /** The screen shown: a dialog on large layouts, the fragment over the content otherwise. */
    private static DialogFragment top(AppCompatActivity activity) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // A dialog takes precedence over the content fragment; the result is null when neither
        // exists.
        Fragment fragment = dialog != null ? dialog : activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return (DialogFragment) fragment;
    }
}
