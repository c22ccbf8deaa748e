package com.brisanor.android.lcmn.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.content.res.Resources;
import android.widget.ListView;

import com.android.billingclient.api.*;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.*;
import com.brisanor.android.lcmn.events.*;
import com.brisanor.android.lcmn.models.database.*;
import com.brisanor.android.lcmn.stores.*;
import com.brisanor.android.lcmn.ui.PriceActionButton;
import com.brisanor.stubs.contentserver.ContentServer;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.vo.*;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.*;
import java.util.*;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Product identifiers the tests look up in the synced stores; a test fails on null if the
     * synced data lacks them.
     */
    private static final String PUB2 = "com.brisanor.library.gardenmonthly.2024.02";
    private static final String PUB3 = "com.brisanor.library.cityweekly.2024.03";
    private static final String MONTH = "com.brisanor.library.subscription.month";
    /**
     * Shared successful result passed to every onPurchasesUpdated call that is meant to succeed.
     */
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();

    private ContentServer server;
    private ActivityController<LibraryActivity> controller;
    private final Events events = new Events();

    /**
     * Subscriber whose single handler takes Object, so it matches every event type; delivery runs
     * on the main looper, which TestSupport.waitFor idles.
     */
    public static class Events {
        public final List<Object> seen = new ArrayList<>();

        public void onEventMainThread(Object e) {
            seen.add(e);
        }

        /**
         * True once any recorded event is an instance of the type, subclasses included.
         */
        boolean has(Class<?> type) {
            return seen.stream().anyMatch(type::isInstance);
        }
    }

    /** Only test code may make the Samsung store answer paid: it answers the inbox or error given here. */
    private static class TestIapHelper extends SamsungIapHelper {
        /**
         * With these defaults the restore ends in the failure alert, as the Samsung test asserts;
         * the test then changes both fields.
         */
        ErrorVo error = new ErrorVo(-1000, "failed");
        ArrayList<InboxVo> inbox = new ArrayList<>();

        @Override
        public void getItemInboxList(String group, int start, int end, String from, String to, OnGetInboxListener l) {
            // Answers at once with the fields' current values, ignoring the group, range and dates
            // asked for.
            l.onGetItemInbox(error, inbox);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server on a fresh copy of the data, so writes from one test do
        // not reach the next.
        server = TestSupport.startServer();
        TestSupport.connectNetwork();
        // Registered before any sync so that the SyncEvent awaited in library() is recorded.
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        // Null when the test failed before library() built the screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Unregistering keeps this test's recorder off the shared default bus in later tests.
        EventBus.getDefault().unregister(events);
        server.stop();
    }

    @Test
    public void googleRowPricedThroughPricesRunnableStaysUnpaid() throws Exception {
        Activity activity = library();
        // Without the Samsung override of billing_store, the facade holds the Play implementation.
        assertTrue(storeImpl() instanceof GooglePlayBillingStoreImpl);
        // No Play Store here: the client reports the store unavailable.
        TestSupport.waitFor(() -> events.has(BillingStoreFinishedInitialisatoinEvent.class));
        // Initialisation finished, but no finished event reports success.
        assertFalse(events.seen.stream().anyMatch(e -> e instanceof BillingStoreFinishedInitialisatoinEvent
                && ((BillingStoreFinishedInitialisatoinEvent) e).success));

        // Of the three details, only PUB2 and MONTH carry a price, so the count is 2; PUB3, which
        // has no offer, gets no price at all.
        assertEquals(2, runPrices().skuUpdatedCount);
        assertFalse(publication(PUB2).getPrice().getIsDirty());
        assertEquals("€4.99", LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class)
                .getSubscriptionWithProductIdentifier(MONTH).getPrice().getValue());
        assertNull(publication(PUB3).getPrice());
        PriceActionButton button = rowButton(activity, PUB2);
        // The row's button text is built from the Play price.
        assertEquals(activity.getString(R.string.Library_BuyButton_TitleWithPrice, "€1.99"), button.getText().toString());

        button.performClick();
        // A condition that is already true idles the main looper once, running whatever the click
        // posted.
        TestSupport.waitFor(() -> true);
        // The store never set up, so the click neither buys nor starts a download.
        assertEquals(PurchaseType.NONE, publication(PUB2).getPurchaseTypeEnum());
        assertEquals(PublicationDownloadState.NONE, publication(PUB2).getDownloadStateEnum());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void googlePurchaseResultsUpdatePublicationsAndSubscriptions() throws Exception {
        Activity activity = library();
        runPrices();
        BillingStore store = LibraryCpgManager.getInstance().getEntity(BillingStore.class);
        GooglePlayBillingStoreImpl google = (GooglePlayBillingStoreImpl) storeImpl();
        // The Play implementation's own map of completions waiting for a purchase, keyed by
        // product identifier.
        Map<String, BillingStore.CompletionHandler> pending = (Map<String, BillingStore.CompletionHandler>)
                field(google, "pendingPurchaseCompletions").get(google);
        // Stands in for the purchase flow Play would open: keeps the row's completion as GPB does.
        field(store, "mStoreImpl").set(store, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IBillingStoreImpl.class}, (proxy, method, args) ->
                        pending.put(((Publication) args[0]).getProductIdentifier(), (BillingStore.CompletionHandler) args[1])));
        // The click reaches the proxy, which leaves PUB2's completion in the map just as a real
        // purchase request would.
        rowButton(activity, PUB2).performClick();
        // The real implementation is put back, so the purchase updates below go through its own
        // handling.
        field(store, "mStoreImpl").set(store, google);

        // Purchase state 4 leaves the download PENDING; the same order with state 0 below marks
        // the publication bought.
        google.onPurchasesUpdated(OK, List.of(purchase("GPA.1", PUB2, 4)));
        assertEquals(PublicationDownloadState.PENDING, publication(PUB2).getDownloadStateEnum());
        google.onPurchasesUpdated(OK, List.of(purchase("GPA.1", PUB2, 0)));
        assertEquals(PurchaseType.MARKET_NON_CONSUMABLE, publication(PUB2).getPurchaseTypeEnum());
        // A bought purchase is kept under its order id, with the product, the signature "sig" and
        // the purchase time set in purchase().
        JSONObject kept = kept("GPA.1");
        assertEquals(PUB2 + " sig 1700000000000", kept.get("productId") + " " + kept.get("signature") + " " + kept.get("purchaseTime"));
        // The completed purchase takes its completion out of the map.
        assertTrue(pending.isEmpty());
        TestSupport.waitFor(() -> publication(PUB2).getDownloadStateEnum() == PublicationDownloadState.FINISHED);

        boolean[] failed = {false};
        // A completion is planted directly to see what a cancelled update does to waiting
        // purchases.
        pending.put(PUB3, new BillingStore.CompletionHandler() {
            public void onSuccess() {
            }

            public void onFailure() {
                failed[0] = true;
            }
        });
        // A USER_CANCELED result with no purchases calls onFailure on the waiting completion and
        // empties the map.
        google.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null);
        assertTrue(failed[0] && pending.isEmpty());

        // A bought subscription becomes an interval active now, with no end: its notValidAfter is
        // the Long.MAX_VALUE date.
        google.onPurchasesUpdated(OK, List.of(purchase("GPA.2", MONTH, 0)));
        SubscriptionInterval interval = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class)
                .getActiveSubscriptionIntervalForDate(new Date());
        assertEquals(MONTH, interval.getSubscription().getProductIdentifier());
        assertEquals(PurchaseType.MARKET_SUBSCRIPTION, interval.getPurchaseTypeEnum());
        assertEquals(new Date(Long.MAX_VALUE), interval.getNotValidAfter());
        assertEquals(MONTH, kept("GPA.2").getString("productId"));
    }

    @Test
    public void googleRestoreFromMenuFailsWhileStoreIsNotSetUp() throws Exception {
        // Restore while Play is not set up shows the failure alert.
        restoreFromMenu(library(), R.string.PurchasesFailed_Alert_Body);
    }

    @Test
    public void googleSetUpAsksPricesAgainAndBoughtSubscriptionRefreshesList() throws Exception {
        Activity activity = library();
        BillingStore store = LibraryCpgManager.getInstance().getEntity(BillingStore.class);
        GooglePlayBillingStoreImpl google = (GooglePlayBillingStoreImpl) storeImpl();
        List<Object> asked = new ArrayList<>();
        // Stands in for the store once set up: notes the products whose prices are asked for.
        field(store, "mStoreImpl").set(store, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IBillingStoreImpl.class}, (proxy, method, args) ->
                        method.getName().equals("updateProductPrices") && asked.add(args[0])));
        // A successful initialisation makes the store ask again for prices: first the
        // publications, then the subscriptions, in the order the list assertion demands.
        EventBus.getDefault().post(new BillingStoreFinishedInitialisatoinEvent(true));
        assertEquals(List.of(List.of(PUB2, PUB3), List.of(MONTH, "com.brisanor.library.subscription.year")), asked);

        field(store, "mStoreImpl").set(store, google);
        ListView list = activity.findViewById(R.id.library_view);
        Supplier<String> shown = () -> ((PriceActionButton) list.getChildAt(1) // Garden Monthly 2/2024
                .findViewById(R.id.library_item_action_button)).getText().toString();
        // Before any subscription is bought, the row cannot yet be downloaded.
        assertEquals("Soon", shown.get());
        google.onPurchasesUpdated(OK, List.of(purchase("GPA.3", MONTH, 0)));
        // Buying MONTH refreshes the list after the fact, so the test waits for the new text
        // rather than reading it at once.
        TestSupport.waitFor(() -> "Download".equals(shown.get()));
    }

    @Test
    public void samsungRestoreFromMenuShowsItsOutcome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        // Resources that answer "samsung" for billing_store and the real value for every other
        // string.
        Resources samsungRes = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.billing_store ? "samsung" : super.getString(id);
            }
        };
        // The facade reads billing_store through the application context: here it reads "samsung".
        ApplicationManager.initialize(new ContextWrapper(app) {
            // The facade goes through getApplicationContext, so the wrapper has to return itself
            // for the override to be seen.
            public Context getApplicationContext() {
                return this;
            }

            public Resources getResources() {
                return samsungRes;
            }
        });
        // Reading the store while the wrapper is installed gives the Samsung implementation, which
        // stays in place afterwards.
        SamsungBillingStoreImpl samsung = (SamsungBillingStoreImpl) storeImpl();
        // The real application is restored before the screen opens, so all other reads see the
        // real resources.
        ApplicationManager.initialize(app);
        Activity activity = library();
        TestSupport.waitFor(() -> events.has(PricesUpdatedEvent.class));
        runPrices();
        rowButton(activity, PUB2).performClick();
        TestSupport.waitFor(() -> true);
        // A click with the real Samsung helper does not buy.
        assertEquals(PurchaseType.NONE, publication(PUB2).getPurchaseTypeEnum());

        // The first restore, with the real helper, still reports completion.
        restoreFromMenu(activity, R.string.Purchases_RestoreCompletedAlert_Body);
        TestIapHelper helper = new TestIapHelper();
        // From here the store asks the test helper for its inbox.
        field(samsung, "mBillingsHelper").set(samsung, helper);
        restoreFromMenu(activity, R.string.PurchasesFailed_Alert_Body);

        // With error code 0 and one PUB2 inbox item, the restore succeeds and marks PUB2 as bought
        // through Samsung.
        helper.error = new ErrorVo(0, "");
        helper.inbox.add(new InboxVo(PUB2, "01", "2024.03.01 10:00:00", "{\"itemId\":\"" + PUB2 + "\"}"));
        restoreFromMenu(activity, R.string.Purchases_RestoreCompletedAlert_Body);
        assertEquals(PurchaseType.SAMSUNG_NON_CONSUMABLE, publication(PUB2).getPurchaseTypeEnum());
        assertTrue(events.has(BillingPurchasesRestoredEvent.class));
        // Samsung purchases are kept under the product identifier, unlike the order id used for
        // Play, with the inbox JSON kept whole.
        assertTrue(kept(PUB2).getString("originalJson").contains(PUB2));
    }

    private void restoreFromMenu(Activity activity, int message) {
        shadowOf(activity).clickMenuItem(R.id.action_restore_purchases);
        // Waits for an alert whose message is the expected string, since the answer arrives on
        // background work.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(message)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** As the program starts: the synced data, then the library screen. */
    private Activity library() {
        // Data is synced first and awaited, so the list has its publications when the screen is
        // built.
        LibraryCpgManager.getInstance().performSync();
        TestSupport.waitFor(() -> events.has(SyncEvent.class));
        controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        return controller.get();
    }

    /** Prices as Play lists them: a publication, a subscription and a product without an offer. */
    private GooglePlayBillingStoreImpl.PricesRunnable runPrices() throws Exception {
        // Written with single quotes for readability; details() turns them into double quotes
        // before parsing.
        List<ProductDetails> details = List.of(
                details("{'productId':'" + PUB2 + "','type':'inapp','oneTimePurchaseOfferDetails':{'formattedPrice':'€1.99'}}"),
                details("{'productId':'" + MONTH + "','type':'subs','subscriptionOfferDetails':[{'offerIdToken':'t',"
                        + "'pricingPhases':[{'formattedPrice':'€4.99'}]}]}"),
                details("{'productId':'" + PUB3 + "','type':'inapp'}"));
        // The runnable runs inside a transaction on the writable session; it is returned so its
        // skuUpdatedCount can be checked.
        DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession();
        GooglePlayBillingStoreImpl.PricesRunnable runnable =
                new GooglePlayBillingStoreImpl.PricesRunnable(details, session.getPriceDao(), session);
        session.runInTx(runnable);
        return runnable;
    }

    private static ProductDetails details(String json) throws Exception {
        // ProductDetails has no public constructor from JSON, so it is reached by reflection.
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(json.replace('\'', '"'));
    }

    private static Purchase purchase(String orderId, String productId, int state) throws Exception {
        // The purchase time here is the one checked in the kept JSON, and "sig" is the signature.
        return new Purchase(("{'orderId':'" + orderId + "','productId':'" + productId + "','purchaseTime':1700000000000,"
                + "'purchaseState':" + state + ",'purchaseToken':'t'}").replace('\'', '"'), "sig");
    }

    private static JSONObject kept(String key) throws Exception {
        // A missing key reads as "{}", an empty object, so get() on it throws and getString fails
        // the test.
        return new JSONObject(RuntimeEnvironment.getApplication().getSharedPreferences(
                PurchasesPersistenceProvider.PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, "{}"));
    }

    private static PriceActionButton rowButton(Activity activity, String productId) {
        ListView list = activity.findViewById(R.id.library_view);
        // The loop stops only on a match, so an identifier absent from the list runs past the
        // adapter's items.
        for (int i = 0; ; i++) {
            if (productId.equals(((Publication) list.getAdapter().getItem(i)).getProductIdentifier())) {
                // getView with no view to reuse builds a fresh row, not the one on screen, so this
                // button's clicks go through the adapter's own wiring.
                return list.getAdapter().getView(i, null, list).findViewById(R.id.library_item_action_button);
            }
        }
    }

    private static Publication publication(String productId) {
        return LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(productId);
    }

    private static Object storeImpl() throws ReflectiveOperationException {
        BillingStore store = LibraryCpgManager.getInstance().getEntity(BillingStore.class);
        return field(store, "mStoreImpl").get(store);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField looks only at the object's runtime class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
