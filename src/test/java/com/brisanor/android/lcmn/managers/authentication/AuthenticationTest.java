/*
 * Robolectric tests of logging in and out from the library screen, and of the external and Piano
 * authentication strategies that feed it purchases and print intervals. setUp copies the server
 * data and edits users.json so that the user also owns publication 2, then starts the server and
 * gives the network internet. Screen tests launch the app as the system would and read row button
 * texts, which change from "Soon" to "Download" as access is granted. Strategy tests give each
 * strategy a lambda that calls its completion handler directly; run() waits for completion and
 * requires no error, and bounds() flattens intervals to milliseconds.
 */
package com.brisanor.android.lcmn.managers.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.TestSupport;
import com.brisanor.android.lcmn.managers.authentication.PianoTokenStorage.PianoToken;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.SubscriptionType;
import com.brisanor.android.lcmn.network.PianoIdUserAccessListNetworkRequest.AccessDTO;
import com.brisanor.android.lcmn.network.PianoIdUserAccessListNetworkRequest.ResourceDTO;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;
import com.brisanor.stubs.contentserver.ContentServer;

import io.piano.android.id.models.PianoIdToken;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    private static final String PUBLICATION_2 = "com.brisanor.library.gardenmonthly.2024.02";
    private ContentServer server;
    private LibraryActivity activity;

    @Before
    public void setUp() throws Exception {
        File data = TestSupport.copyServerData();
        Path users = new File(data, "users.json").toPath();
        // A plain text replace: it changes the file only if users.json holds that exact text,
        // empty list and spacing included.
        Files.writeString(users, Files.readString(users).replace("\"purchasedPublications\": []",
                "\"purchasedPublications\": [\"" + PUBLICATION_2 + "\"]"));
        server = TestSupport.startServer(data);
        TestSupport.connectNetwork();
    }

    @After
    public void tearDown() {
        if (activity != null) {
            // launch() keeps no controller, so the screen is paused, stopped and destroyed through
            // instrumentation.
            TestSupport.destroy(activity);
        }
        server.stop();
    }

    @Test
    public void loginFromMenuUnlocksPublicationsAndSyncRestores() throws Exception {
        activity = (LibraryActivity) TestSupport.launch();
        assertEquals("Soon", button(0)); // publication 3, in the PRINT interval
        assertEquals("Soon", button(1)); // publication 2, bought by the user

        // A wrong password brings an alert whose title, not message, is the invalid-login text.
        AlertDialog invalid = login("reader", "wrong");
        assertEquals(activity.getString(R.string.UserLoginView_InvalidLoginAlert_Body), shadowOf(invalid).getTitle());

        AlertDialog welcome = login("reader", "secret");
        assertEquals("Welcome back", shadowOf(welcome).getMessage());
        // After login, row 0 is opened by the print interval and row 1 by the purchase from
        // users.json.
        assertEquals("Download", button(0));
        assertEquals("Download", button(1));
        // The login action's icon switches to the logout drawable once logged in.
        assertEquals(R.drawable.ic_logout, loginIcon());

        // Both grants are removed locally, so only a new sync can bring them back.
        subscriptions().deleteAllSubscriptionIntervalsByType(SubscriptionType.PRINT);
        Publication bought = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(PUBLICATION_2);
        bought.setPurchaseTypeEnum(PurchaseType.NONE);
        bought.update();
        assertEquals("Soon", button(0));
        // Sync signs in again with the kept credentials and restores both grants from the server.
        activity.performSync();
        TestSupport.waitFor(() -> button(0).equals("Download") && button(1).equals("Download"));
        // A restore by sync shows no alert, so the welcome dialog is still the latest one.
        assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog()); // no message on a restore
    }

    @Test
    public void logoutFromConfirmationCleansUp() throws Exception {
        activity = (LibraryActivity) TestSupport.launch();
        login("reader", "secret");
        // A Piano interval covering all time and a kept token are added so that logout has to
        // clear them too.
        subscriptions().createPianoSubscriptionIfDoesNotExists().addSubscriptionInterval(new Date(0), new Date(Long.MAX_VALUE));
        PianoTokenStorage.getInstance(activity).saveToken(new PianoToken("t", "r", "e", 0));

        // While logged in, the same action asks for confirmation, titled with the username.
        activity.findViewById(R.id.action_login).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("reader", shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the logout work the positive button posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(manager().isUserLoggedIn());
        assertNull(manager().getUsername());
        assertNull(PianoTokenStorage.getInstance(activity).getToken());
        assertNull(subscriptions().getPrintSubscription());
        assertNull(subscriptions().getPianoSubscription());
        // Every subscription interval is gone, not only the print ones.
        assertEquals(0, LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class)
                .getReadableSession().getSubscriptionIntervalDao().count());
        assertEquals("Soon", button(0));
        assertEquals("Soon", button(1));
        assertEquals(R.drawable.ic_login, loginIcon());

        // the answer's message comes while no screen is in front
        ApplicationManager.getInstance().setCurrentActivity(null);
        // Login must still finish when its answer has no screen to show a message on.
        manager().runAuthenticationStrategy("reader", "secret");
        TestSupport.waitFor(() -> manager().isUserLoggedIn());
    }

    @Test
    public void externalStrategyReadsTheAnswer() throws Exception {
        // Each answer field reaches its own getter; print intervals come back as maps keyed
        // notValidBefore and notValidAfter.
        ExternalAuthenticationStrategy s = external("{'result':'LOGIN_SUCCEDED','purchasedPublications':['a','b'],"
                + "'printSubscriptionIntervals':[{'notValidBefore':1,'notValidAfter':2}],"
                + "'customMessage':'m','redirectURL':'u','redirectURLAction':'v'}");
        assertEquals(ExternalAuthenticationStrategy.Result.LOGIN_SUCCEDED, s.getAuthenticationResult());
        assertEquals(List.of("a", "b"), s.getPurchasedPublicationIdentifiers());
        assertEquals(List.of(1L, 2L), bounds(s.getPurchasedPrintSubscriptionIntervals()));
        assertEquals(List.of("m", "u", "v"), List.of(s.getCustomMessage(), s.getRedirectURL(), s.getRedirectURLAction()));

        // An invalid login leaves every other getter null rather than empty.
        s = external("{'result':'INVALID_LOGIN'}");
        assertEquals(ExternalAuthenticationStrategy.Result.INVALID_LOGIN, s.getAuthenticationResult());
        assertEquals(Arrays.asList(null, null, null, null, null), Arrays.asList(s.getPurchasedPublicationIdentifiers(),
                s.getPurchasedPrintSubscriptionIntervals(), s.getCustomMessage(), s.getRedirectURL(), s.getRedirectURLAction()));
        // A result string the strategy does not know maps to UNDEFINED_CUSTOM_ACTION.
        assertEquals(ExternalAuthenticationStrategy.Result.UNDEFINED_CUSTOM_ACTION,
                external("{'result':'OPEN_PAGE'}").getAuthenticationResult());

        Exception failure = new Exception("HTTP 500");
        Throwable[] error = {null};
        // A failure from the provider reaches the completion handler as the same object.
        new ExternalAuthenticationStrategy(h -> h.onComplete(failure, null)).runWithCompletionHandler(e -> error[0] = e);
        assertSame(failure, error[0]);
    }

    @Test
    public void pianoAccessListRules() {
        // No data provider is needed, since processAccessList is given the access list directly;
        // "R1,R2" lists the resource ids that count.
        PianoAuthenticationStrategy s = new PianoAuthenticationStrategy(null, "AID1", "R1,R2");
        // R3 is not listed and is dropped, R2's missing expiry becomes Long.MAX_VALUE, and R1's 5
        // to 5 entry adds no interval, giving 10, 20, 30, MAX.
        s.processAccessList(List.of(access("R1", true, 10L, 20L), access("R2", true, 30L, null),
                access("R3", true, 1L, 2L), access("R1", true, 5L, 5L)), "R1,R2", true);
        assertEquals(List.of(10L, 20L, 30L, Long.MAX_VALUE), bounds(s.getPurchasedPrintSubscriptionIntervals()));

        s = new PianoAuthenticationStrategy(null, "AID1", "R1");
        // With the last argument false, dates are ignored: two R1 grants give one interval from
        // Long.MIN_VALUE to Long.MAX_VALUE.
        s.processAccessList(List.of(access("R1", true, 10L, 20L), access("R1", true, 30L, 40L)), "R1", false);
        assertEquals(List.of(Long.MIN_VALUE, Long.MAX_VALUE), bounds(s.getPurchasedPrintSubscriptionIntervals()));

        s = new PianoAuthenticationStrategy(null, "AID1", "R1");
        // An ungranted R1 and an unlisted R2 leave no intervals, and the getter returns null, not
        // an empty list.
        s.processAccessList(List.of(access("R1", false, 10L, 20L), access("R2", true, 10L, 20L)), "R1", false);
        assertNull(s.getPurchasedPrintSubscriptionIntervals());
        // The earlier empty result does not stick on the same strategy.
        s.processAccessList(List.of(access("R1", true, 10L, 20L)), "R1", false); // a later run
        assertEquals(List.of(Long.MIN_VALUE, Long.MAX_VALUE), bounds(s.getPurchasedPrintSubscriptionIntervals()));
    }

    @Test
    public void pianoStrategyKeptTokenCancelAndFailedRefresh() {
        LibraryCpgManager.getInstance().performSync();
        // Waits for the synced configuration before the provider is set up.
        TestSupport.waitFor(() -> LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration() != null);
        ActivityController<ComponentActivity> controller = Robolectric.buildActivity(ComponentActivity.class).create();
        PianoAuthenticationDataProvider provider = new PianoAuthenticationDataProvider();
        // The provider is set up after create and before start.
        provider.initialize(controller.get());
        controller.start().resume();
        PianoTokenStorage storage = PianoTokenStorage.getInstance(controller.get());

        long later = System.currentTimeMillis() + 3600000;
        // A kept token valid for another hour needs no sign-in screen.
        storage.saveToken(PianoToken.fromPianoIdToken(new PianoIdToken("test-access-token", "r", "reader@example.com", later)));
        PianoAuthenticationStrategy s = piano(provider);
        assertEquals(PianoAuthenticationStrategy.Result.LOGIN_SUCCEED, s.getAuthenticationResult());
        assertEquals(List.of(1704067200000L, 1893456000000L), bounds(s.getPurchasedPrintSubscriptionIntervals()));

        // a failed run and then a good one on the same strategy: the good one reports no error
        PianoToken[] given = {new PianoToken(null, "r", "reader@example.com", later)};
        // The provider hands out whatever given[0] holds at call time, so one strategy can be run
        // twice with different tokens.
        s = new PianoAuthenticationStrategy(h -> h.onComplete(null, given[0]), "AID1", "R1");
        s.runWithCompletionHandler(e -> assertNotNull(e)); // no access token
        given[0] = storage.getToken();
        // The second run completes with no error even though the first reported one.
        assertEquals(PianoAuthenticationStrategy.Result.LOGIN_SUCCEED, run(s).getAuthenticationResult());

        // An expiry of 1 ms after the epoch makes the token expired, and refreshing it fails.
        storage.saveToken(new PianoToken("test-access-token", "r", "reader@example.com", 1)); // expired
        assertEquals(PianoAuthenticationStrategy.Result.REFRESH_TOKEN_FAILED, piano(provider).getAuthenticationResult());

        storage.clearToken(); // the sign-in screen comes back cancelled
        s = piano(provider);
        assertEquals(PianoAuthenticationStrategy.Result.UNDEFINED_CUSTOM_ACTION, s.getAuthenticationResult());
        // A cancelled sign-in gives no token and an empty interval list, not null.
        assertNull(s.getPianoIdAuthSuccessToken());
        assertTrue(s.getPurchasedPrintSubscriptionIntervals().isEmpty());
        controller.pause().stop().destroy();
    }

    private AlertDialog login(String username, String password) {
        activity.findViewById(R.id.action_login).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button stays disabled until both username and password are filled in.
        Button button = prompt.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(button.isEnabled());
        ((EditText) prompt.findViewById(R.id.login_credential_promt_alert_username)).setText(username);
        assertFalse(button.isEnabled());
        ((EditText) prompt.findViewById(R.id.login_credential_promt_alert_password)).setText(password);
        assertTrue(button.isEnabled());
        button.performClick();
        // The answer replaces the prompt as the latest dialog, so the wait ends when a different
        // dialog appears.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String button(int position) {
        ListView list = activity.findViewById(R.id.library_view);
        // getView builds a fresh row, so the text reflects the list's current data without a
        // redraw.
        TextView button = list.getAdapter().getView(position, null, list).findViewById(R.id.library_item_action_button);
        return button.getText().toString();
    }

    private int loginIcon() {
        // Reads which drawable resource the login action's icon was made from.
        return shadowOf(((ActionMenuItemView) activity.findViewById(R.id.action_login)).getItemData().getIcon()).getCreatedFromResId();
    }

    private static AuthenticationManager manager() {
        return LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class);
    }

    private static SubscriptionStore subscriptions() {
        return LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
    }

    private static ExternalAuthenticationStrategy external(String answer) throws Exception {
        JSONObject json = new JSONObject(answer);
        return run(new ExternalAuthenticationStrategy(h -> h.onComplete(null, json)));
    }

    private static PianoAuthenticationStrategy piano(PianoAuthenticationDataProvider provider) {
        return run(new PianoAuthenticationStrategy(provider, "AID1", "R1"));
    }

    /** Runs the strategy and waits for it to complete without an error. */
    private static <T extends AuthenticationStrategy> T run(T strategy) {
        // One-element arrays let the completion lambda set values the test reads afterwards.
        Throwable[] error = {null};
        boolean[] done = {false};
        strategy.runWithCompletionHandler(e -> {
            error[0] = e;
            done[0] = true;
        });
        TestSupport.waitFor(() -> done[0]);
        // Any error passed to the completion fails the test here.
        assertNull(error[0]);
        return strategy;
    }

    /**
     * Two values per interval, before then after, in list order, so one assertion can compare
     * every interval at once.
     */
    private static List<Long> bounds(List<HashMap<String, Date>> intervals) {
        List<Long> bounds = new ArrayList<>();
        for (HashMap<String, Date> interval : intervals) {
            bounds.add(interval.get("notValidBefore").getTime());
            bounds.add(interval.get("notValidAfter").getTime());
        }
        return bounds;
    }

    private static AccessDTO access(String rid, boolean granted, Long start, Long expire) {
        AccessDTO access = new AccessDTO();
        access.resource = new ResourceDTO();
        access.resource.rid = rid;
        access.granted = granted;
        access.startDate = start;
        access.expireDate = expire;
        return access;
    }
}
