/*
 * Checks the library stores' queries directly against the app's database. Helper methods insert
 * rows through a writable DAO session, and the tests compare what the stores return by record id,
 * with list order significant. The cases cover tag ordering with built-in tags, title lookup and
 * cleaning, a full configuration round trip, the tag and sandbox filters on publications,
 * selection for price updates, and cleanup after logout together with purging of removed or hidden
 * publications.
 */
package com.brisanor.android.lcmn.stores;

import static com.brisanor.android.lcmn.models.database.PublicationDownloadState.FINISHED;
import static com.brisanor.android.lcmn.models.database.PurchaseType.*;
import static org.junit.Assert.*;

import com.brisanor.android.lcmn.*;
import com.brisanor.android.lcmn.models.database.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.*;
import java.util.*;

/** TagsStore, TitleStore, ConfigurationStore and PublicationStore on the app's own database. */
@RunWith(RobolectricTestRunner.class)
public class LibraryStoresTest {
    /**
     * Separate names for the two NONE constants, which would otherwise clash with the static
     * import of PurchaseType.
     */
    private static final PublicationDownloadState NO_FILES = PublicationDownloadState.NONE;
    private static final PurchaseType UNPAID = PurchaseType.NONE;
    private DaoSession session;

    @Before
    public void setUp() {
        session = get(LibraryPersistentStore.class).getWritableSession();
    }

    private static <T> T get(Class<T> cls) {
        return LibraryCpgManager.getInstance().getEntity(cls);
    }

    /**
     * Record ids in the order the store returned them, so order is part of every comparison.
     */
    private static List<Long> ids(List<? extends BasicSyncEntity> list) {
        return list.stream().map(BasicSyncEntity::getRecordId).toList();
    }

    /**
     * Inserts a publication with record id id and product identifier "p" + id. Its date is new
     * Date(id), so later ids carry later dates.
     */
    private Publication pub(long id, String tags, Boolean sandbox, boolean visible, boolean deleted, Boolean free,
                            PublicationDownloadState state, PurchaseType purchase) {
        Publication p = new Publication(null, id, null, deleted, "P", "p" + id, null, tags, 1, null, new Date(id), free,
                visible, sandbox, null, null, null, null, null, state.toInt(), purchase.toInt(), 0);
        session.insert(p);
        return p;
    }

    @Test
    public void tagsBuiltInFirstThenByOrderAndRecordIdAndSelectedIdKept() {
        // B and C share the last constructor value, 2, and A has 1; the expected order follows
        // that value and breaks the tie by record id, 3 before 5. The deleted tag 1 is left out.
        session.getTagDao().insertInTx(new Tag(null, 5, null, false, "B", null, 2), new Tag(null, 3, null, false, "C", null, 2),
                new Tag(null, 9, null, false, "A", null, 1), new Tag(null, 1, null, true, "Gone", null, 0));
        TagsStore tags = get(TagsStore.class);
        // The negative ids are built-in tags, and they come before any stored tag.
        assertEquals(List.of(-101L, -100L, 9L, 3L, 5L), ids(tags.getAll()));
        // A device that is not in sandbox mode adds nothing; switching it to sandbox adds the
        // built-in tag -102.
        Device device = new Device(null, 1, null, false, false);
        session.insert(device);
        assertEquals(List.of(-101L, -100L, 9L, 3L, 5L), ids(tags.getAll()));
        device.setIsSandbox(true);
        session.update(device);
        assertEquals(List.of(-102L, -101L, -100L, 9L, 3L, 5L), ids(tags.getAll()));
        assertEquals("C", tags.getRecordWithId(3L).getName());

        // With nothing saved, the selected tag defaults to the built-in -100.
        assertEquals(-100L, (long) TagsStore.readLastSelectedTagId());
        TagsStore.saveLastSelectedTagId(3L);
        assertEquals(3L, (long) TagsStore.readLastSelectedTagId());
    }

    @Test
    public void titleStoreFindsByRecordIdAndCleans() {
        session.insert(new Title(null, 1, null, false, "City"));
        session.insert(new Title(null, 2, null, false, "Garden"));
        TitleStore titles = get(TitleStore.class);
        assertEquals("Garden", titles.getRecordWithId(2L).getName());
        assertNull(titles.getRecordWithId(3L));
        titles.clean();
        assertNull(titles.getRecordWithId(1L));
    }

    @Test
    public void configurationIsStoredAndReadBackWhole() throws Exception {
        // Every field gets a distinct value, so a swapped or dropped column makes one of the
        // getters differ.
        ApplicationConfiguration stored = new ApplicationConfiguration(null, 7, new Date(5), false, "fk", "ga", "gu",
                "gp", "lt", "lu", true, "rz", "hr", "se", "as", true, "fe", false, true, "ca", "ix", "lb", "ls", "mp",
                false, 42L, "lti", "aid", "rid");
        ApplicationConfiguration.getDao().insert(stored);
        // Clearing the session's cache forces the read below to come from the database rather than
        // returning the same object.
        session.clear();
        ApplicationConfiguration read = get(ConfigurationStore.class).anyApplicationConfiguration();
        // Compares every public instance getter with no parameters, using the getter's name as the
        // failure message.
        for (Method m : ApplicationConfiguration.class.getMethods()) {
            if (m.getName().startsWith("get") && m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers())
                    && m.getDeclaringClass() != Object.class) {
                assertEquals(m.getName(), m.invoke(stored), m.invoke(read));
            }
        }
    }

    @Test
    public void publicationsFilteredByBuiltInAndStoredTags() {
        pub(1, ",1,", null, true, false, true, FINISHED, FREE);
        pub(2, ",2,", false, true, false, true, NO_FILES, FREE);
        pub(3, ",11,", true, true, false, true, NO_FILES, FREE);
        pub(4, ",1,", false, false, false, true, FINISHED, FREE);
        pub(5, ",1,", false, true, true, true, FINISHED, FREE);
        PublicationStore store = get(PublicationStore.class);
        // Null and -100 give every visible, non-deleted, non-sandbox publication, 2 then 1.
        // Publication 4 is hidden and 5 is deleted.
        assertEquals(List.of(2L, 1L), ids(store.getAllPublicationsFromContentServer(null)));
        assertEquals(List.of(2L, 1L), ids(store.getAllPublicationsFromContentServer(-100L)));
        // -101 keeps only publication 1, the one finished download among the visible ones; -102
        // keeps only the sandbox publication.
        assertEquals(List.of(1L), ids(store.getAllPublicationsFromContentServer(-101L)));
        assertEquals(List.of(3L), ids(store.getAllPublicationsFromContentServer(-102L)));
        assertEquals(List.of(1L), ids(store.getAllPublicationsFromContentServer(1L)));
        assertEquals(List.of(), ids(store.getAllPublicationsFromContentServer(11L))); // sandbox: not under a tag
    }

    @Test
    public void priceUpdateTakesPricedPublicationsWithoutPriceOrWithDirtyOne() {
        // Expected: 1 is free, 3 is deleted and 4 has a clean price, so all three are excluded. 2
        // has no price and 5 has a dirty one, so both are included.
        pub(1, ",", false, true, false, true, NO_FILES, FREE);
        pub(2, ",", false, true, false, false, NO_FILES, UNPAID);
        pub(3, ",", false, true, true, false, NO_FILES, UNPAID);
        for (long id = 4; id <= 5; id++) {
            Publication p = pub(id, ",", false, true, false, false, NO_FILES, UNPAID);
            // The third argument is true only for publication 5, giving it the dirty price.
            Price price = new Price(null, "2 EUR", id == 5, p.getId(), null);
            session.insert(price);
            p.setPrice(price);
            p.update();
        }
        assertEquals(List.of(2L, 5L), ids(get(PublicationStore.class).getPublicationsForPriceUpdate()));
    }

    @Test
    public void logoutCleanupAndPurgeOfRemovedOrHiddenPublications() throws Exception {
        Publication external = pub(1, ",", false, true, false, false, FINISHED, EXTERNAL_NON_CONSUMABLE);
        Publication piano = pub(2, ",", false, true, false, false, NO_FILES, PIANO_SUBSCRIPTION);
        Publication market = pub(3, ",", false, true, false, false, FINISHED, MARKET_NON_CONSUMABLE);
        Publication hidden = pub(4, ",", false, false, false, false, FINISHED, UNPAID);
        pub(5, ",", false, true, true, false, NO_FILES, UNPAID);
        for (Publication p : List.of(external, market, hidden)) {
            File dir = new File(p.getStorageRootPath());
            // Gives each publication that has files a storage folder containing one file, so
            // deletion can be checked afterwards.
            assertTrue(dir.mkdirs() && new File(dir, "page.png").createNewFile());
        }
        PublicationStore store = get(PublicationStore.class);
        store.cleanupPubsWhoWereNotLongerDownloaded();
        store.deleteRemovedOrHiddenPublications();
        // Polling is needed because the cleanup completes asynchronously. Count 3 means the hidden
        // publication 4 and the deleted publication 5 were purged.
        TestSupport.waitFor(() -> external.getDownloadStateEnum() == NO_FILES && session.getPublicationDao().count() == 3);

        assertEquals(List.of(1L, 2L, 3L), ids(session.getPublicationDao().loadAll()));
        // External and subscription purchases are reset by the logout cleanup, and the external
        // publication also loses its files. The market purchase keeps both its purchase type and
        // its files.
        assertEquals(UNPAID, external.getPurchaseTypeEnum());
        assertEquals(UNPAID, piano.getPurchaseTypeEnum());
        assertEquals(MARKET_NON_CONSUMABLE, market.getPurchaseTypeEnum());
        assertFalse(new File(external.getStorageRootPath()).exists());
        assertTrue(new File(market.getStorageRootPath()).exists());
    }
}
