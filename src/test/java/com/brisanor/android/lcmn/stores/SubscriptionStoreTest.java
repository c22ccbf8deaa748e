/*
 * Checks SubscriptionStore's selection and creation rules against rows inserted through a writable
 * DAO session. The sub helper builds a subscription with a product identifier, a type, a
 * cleared-for-sale flag, a deleted flag and an optional price whose dirty flag is given. Results
 * are compared as sets of product identifiers, so these tests ignore order. The remaining tests
 * cover inclusive interval bounds, deletion of intervals by type, one row per special type, and
 * storing the banner image as Base64 even when bad input comes first.
 */
package com.brisanor.android.lcmn.stores;

import static com.brisanor.android.lcmn.models.database.SubscriptionType.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.brisanor.android.lcmn.*;
import com.brisanor.android.lcmn.models.database.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.*;
import java.util.stream.Collectors;

/** SubscriptionStore's rules on the app's own database. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionStoreTest {
    private SubscriptionStore store;
    private DaoSession session;

    @Before
    public void setUp() {
        store = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
        session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession();
    }

    /**
     * A null dirtyPrice means no price row at all; otherwise a price with that dirty flag is
     * inserted and attached to the subscription.
     */
    private Subscription sub(String id, SubscriptionType type, Boolean cleared, boolean deleted, Boolean dirtyPrice) {
        Subscription s = new Subscription(null, 0, null, deleted, id, id, type.toInt(), cleared, 0);
        session.insert(s);
        if (dirtyPrice != null) {
            Price price = new Price(null, "1 EUR", dirtyPrice, null, s.getId());
            session.insert(price);
            s.setPrice(price);
            s.update();
        }
        return s;
    }

    private static Set<String> ids(List<Subscription> list) {
        return list.stream().map(Subscription::getProductIdentifier).collect(Collectors.toSet());
    }

    @Test
    public void clearedForSaleLeavesPrintDeletedAndUnclearedOut() {
        sub("month", ONE_MONTH, true, false, null);
        sub("year", ONE_YEAR, true, true, null);
        sub("print", PRINT, true, false, null);
        sub("week", ONE_WEEK, false, false, null);
        // Only month qualifies: year is deleted, print has the PRINT type, and week is not cleared
        // for sale.
        assertEquals(1, store.getCountOfMarketSubscriptionsClearedForSale());
        assertEquals(Set.of("month"), ids(store.getMarketSubscriptionsClearedForSale()));
    }

    @Test
    public void activeIntervalIncludesBothBounds() {
        Subscription print = store.createPrintSubscriptionIfDoesNotExists();
        // The interval runs from 1000 to 2000 ms. Both bounds match, and one millisecond outside
        // either bound does not.
        print.addSubscriptionInterval(new Date(1000), new Date(2000));
        assertSame(print, store.getActiveSubscriptionIntervalForDate(new Date(1000)).getSubscription());
        assertNotNull(store.getActiveSubscriptionIntervalForDate(new Date(2000)));
        assertNull(store.getActiveSubscriptionIntervalForDate(new Date(999)));
        assertNull(store.getActiveSubscriptionIntervalForDate(new Date(2001)));
    }

    @Test
    public void priceUpdateTakesMarketRowsWithoutPriceOrWithDirtyOne() {
        sub("none", ONE_WEEK, true, false, null);
        sub("clean", ONE_MONTH, true, false, false);
        sub("dirty", ONE_YEAR, true, false, true);
        sub("print", PRINT, null, false, null);
        sub("piano", PIANO, null, false, null);
        // none has no price and dirty has a dirty one, so both need an update. clean is skipped,
        // and so are the PRINT and PIANO rows.
        assertEquals(Set.of("none", "dirty"), ids(store.getSubscriptionsForPriceUpdate()));
    }

    @Test
    public void deleteIntervalsByTypeKeepsRowsAndOtherTypes() {
        // Returns false when there are no intervals to delete.
        assertFalse(store.deleteAllSubscriptionIntervalsByType(PIANO));
        Subscription print = store.createPrintSubscriptionIfDoesNotExists();
        print.addSubscriptionInterval(new Date(0), new Date(10));
        print.addSubscriptionInterval(new Date(20), new Date(30));
        sub("month", ONE_MONTH, true, false, null).addSubscriptionInterval(new Date(0), new Date(10));
        // This removes the print subscription's two intervals but keeps the one-month interval.
        // Both subscription rows survive.
        assertTrue(store.deleteAllSubscriptionIntervalsBecauseWeDidNotFoundAnyPurchasedSubscriptionWhenRestoringHACK());
        assertTrue(print.getIntervals().isEmpty());
        assertEquals(1, session.getSubscriptionIntervalDao().count());
        assertEquals(2, session.getSubscriptionDao().count());
    }

    @Test
    public void createIfMissingKeepsOneRowPerType() {
        assertNull(store.getPrintSubscription());
        // Clearing the session afterwards means the next lookup must find the print row in the
        // database rather than in the cache.
        Long printId = store.createPrintSubscriptionIfDoesNotExists().getId();
        session.clear();
        assertEquals(printId, store.createSubscriptionIfDoesNotExists(PRINT).getId());
        // Creating the piano subscription makes a second row, leaving exactly one row per type.
        assertNotEquals(printId, store.createPianoSubscriptionIfDoesNotExists().getId());
        assertEquals(PIANO, store.getPianoSubscription().getTypeEnum());
        assertEquals(2, session.getSubscriptionDao().count());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bannerImageIsStoredAndReadBack() {
        Bitmap image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Replaces the default handler to capture an exception thrown on any thread by the bad
        // input. The original handler is restored before the check.
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        store.storeSubscriptionBannerImage("not Base64!"); // dropped, before the good one
        store.storeSubscriptionBannerImage(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        // Polling is needed because the stored image becomes readable asynchronously. The result
        // must be the good image, even though the bad string came first.
        TestSupport.waitFor(() -> store.readSubscriptionBannerImage() != null);
        Bitmap read = store.readSubscriptionBannerImage();
        assertEquals(3, read.getWidth());
        assertEquals(Color.RED, read.getPixel(2, 1));
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertNull(crash[0]);
    }
}
