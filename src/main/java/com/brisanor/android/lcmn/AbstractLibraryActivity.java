/*
 * Runs the main library screen. It builds the publication list, the tag strip, pull-to-refresh and
 * the banner, then reacts to EventBus events, menu actions and incoming intents. On create it
 * registers for events, runs housekeeping on stored publications and builds the views, and only
 * then handles the launching intent. Publications and tags come from store entities fetched
 * through LibraryCpgManager and go into LibraryBaseAdapter and TagsAdapter. The last selected tag
 * is state shared by tag selection, resume and the event handlers. Sync, billing, authentication
 * and dialog-close events refresh the adapters, recompute which menu items are visible, or show
 * and hide the action bar.
 */
package com.brisanor.android.lcmn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brisanor.android.cmn.BaseAppCompatActivity;
import com.brisanor.android.cmn.events.FeedbackScreenCloseEvent;
import com.brisanor.android.cmn.events.InfoScreenCloseEvent;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.parsers.schema.CoverpageHyperlinkSchema;
import com.brisanor.android.cmn.ui.HorizontalSnappingRecyclerView;
import com.brisanor.android.cmn.ui.dialogs.BaseInfoScreenDialogFragment;
import com.brisanor.android.cmn.utils.DrawableUtil;
import com.brisanor.android.cmn.utils.MenuUtil;
import com.brisanor.android.cmn.utils.NetworkUtil;
import com.brisanor.android.lcmn.banners.BannerView;
import com.brisanor.android.lcmn.billing.BillingStore;
import com.brisanor.android.lcmn.events.AuthenticationStatusChangedEvent;
import com.brisanor.android.lcmn.events.BillingPurchasesRestoredEvent;
import com.brisanor.android.lcmn.events.BillingSubscriptionsUpdatedEvent;
import com.brisanor.android.lcmn.events.DownloadedPublicationUpdatedEvent;
import com.brisanor.android.lcmn.events.PreviewCloseEvent;
import com.brisanor.android.lcmn.events.PricesUpdatedEvent;
import com.brisanor.android.lcmn.events.PublicationDeleteEvent;
import com.brisanor.android.lcmn.events.PublicationPreviewEvent;
import com.brisanor.android.lcmn.events.PublicationReadEvent;
import com.brisanor.android.lcmn.events.SettingsCloseEvent;
import com.brisanor.android.lcmn.events.SubscriptionCloseEvent;
import com.brisanor.android.lcmn.events.SyncEvent;
import com.brisanor.android.lcmn.managers.CoverpageDialogFragmentsManager;
import com.brisanor.android.lcmn.managers.LibraryAnalyticsManager;
import com.brisanor.android.lcmn.managers.MigrationManager;
import com.brisanor.android.lcmn.managers.authentication.AuthenticationManager;
import com.brisanor.android.lcmn.models.PublicationActionConfigurator;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.SubscriptionType;
import com.brisanor.android.lcmn.models.database.Tag;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;
import com.brisanor.android.lcmn.stores.TagsStore;
import com.brisanor.android.lcmn.ui.FeedbackDialogFragment;
import com.brisanor.android.lcmn.ui.PreviewDialogFragment;
import com.brisanor.android.lcmn.ui.SettingsDialogFragment;
import com.brisanor.android.lcmn.ui.SubscriptionDialogFragment;
import com.brisanor.android.lcmn.ui.TagsRecyclerView;
import com.brisanor.android.lcmn.ui.adapters.LibraryBaseAdapter;
import com.brisanor.android.lcmn.ui.adapters.TagsAdapter;
import com.brisanor.android.lcmn.ui.adapters.TagsItemDecoration;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import de.greenrobot.event.EventBus;

import eu.pianomedia.Piano;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractLibraryActivity extends BaseAppCompatActivity {
    /**
     * Request code given to startActivityForResult in onReadPublication. onActivityResult matches
     * it to spot a reader that came back cancelled with a product identifier.
     */
    private static final int READ_PUBLICATION_REQUEST = 101;
    private MenuItem mSubscriptionItem;
    /**
     * Created on the first call to updateLibraryAdapter(Tag) and after that only refilled with
     * setData. handleIntent also uses it to look up publications by product identifier.
     */
    private LibraryBaseAdapter mLibraryBaseAdapter;
    /**
     * Kept as an AbsListView so the scroll listener can read the first child's top offset and
     * decide whether pull-to-refresh may start.
     */
    private AbsListView mLibraryView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TagsRecyclerView mTagsRecyclerView;
    private TagsAdapter mTagsAdapter;
    /**
     * True once initBanner has found a banner script for a large layout. While it stays false,
     * refreshUi calls initBanner again after every finished sync.
     */
    private boolean mBannerViewInitialized;
    private MenuItem mLoginButtonMenuItem;
    private MenuItem mInfoScreenItem;
    private MenuItem mFeedbackItem;
    private BannerView mBannerView;
    private MenuItem mRestorePurchasesItem;
    private MenuItem mSettingsItem;
    /**
     * Tag that filters the library list. Tag selection, getCurrentTagPosition and getDefaultTag
     * set it, and the no-argument updateLibraryAdapter reads it. A null tag passes a null tag id
     * to the store.
     */
    private Tag mLastSelectedTag;
    /**
     * Filled from R.bool.tags_disabled in startupUI before the first tag update. When true,
     * updateTagsAdapter hides the strip and never creates a TagsAdapter.
     */
    private Boolean areTagsDisabled = false;

    private static final int REFRESH_SHOW_DELAY = 200; //delay for start refresh indicator
    /**
     * Shorter hide delay for a sync the user started by pulling, so the spinner clears sooner than
     * after an automatic sync.
     */
    private static final int USER_REFRESH_HIDE_DELAY = 500;

    private static final int AUTOMATIC_REFRESH_HIDE_DELAY = 1000;
    /**
     * Delay onSyncFinished waits before hiding the spinner. It is reset to the automatic value
     * right after being scheduled, so a user-pull value covers only one sync.
     */
    private int mRefreshHideDelay = AUTOMATIC_REFRESH_HIDE_DELAY;


    /**
     * These getters hand the menu items cached in onCreateOptionsMenu to subclasses. Each returns
     * null until the menu has been created, or if the menu resource lacks that id.
     */
    protected final MenuItem getInfoScreenItem() {
        return mInfoScreenItem;
    }

    protected final MenuItem getLoginButtonMenuItem() {
        return mLoginButtonMenuItem;
    }

    protected final MenuItem getSubscriptionItem() {
        return mSubscriptionItem;
    }

    protected final MenuItem getFeedbackItem() {
        return mFeedbackItem;
    }

    protected final MenuItem getRestorePurchasesItem() {
        return mRestorePurchasesItem;
    }

    protected final MenuItem getSettingsItem() {
        return mSettingsItem;
    }

    /**
     * Static and assigned in each onCreate from the runtime class, so all instances share the last
     * assigned logger. startupUI logs through it, so it must be set before startFlow runs.
     */
    private static Logger logger;

    /**
     * Set at the end of startupUI. It gates the login icon update in onCreateOptionsMenu and the
     * refresh work in onResume, so neither runs before the layout and adapters exist.
     */
    private boolean isStartupCompleted = false;
    /**
     * Lets only one preview open per PublicationPreviewEvent burst. Once set, further preview
     * events are ignored until resetPreviewShowed clears it; nothing in this class clears it.
     */
    private boolean mWasPreviewShowed = false;

    /**
     * Re-arms the preview handler: the next PublicationPreviewEvent opens a preview and logs its
     * start again.
     */
    public void resetPreviewShowed(){
        mWasPreviewShowed = false;
    }

    /**
     * Passed to BannerView.configure in initBanner. All three callbacks are empty, so banner
     * loading progress or failure changes nothing on this screen.
     */
    private BannerView.OnBannerListener mOnBannerListener = new BannerView.OnBannerListener() {
        @Override
        public void onLoadingStarted() {

        }

        @Override
        public void onLoadingFailed() {

        }

        @Override
        public void onLoadingCompleted() {

        }
    };


    /**
     * Attached to the swipe container in startupUI. A pull goes through performSync, so it gets
     * the same delayed spinner and SyncEvent handling as any other sync.
     */
    private SwipeRefreshLayout.OnRefreshListener onSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A user pull switches the hide delay from 1000 ms to 500 ms for the sync it starts.
            mRefreshHideDelay = USER_REFRESH_HIDE_DELAY;
            performSync();
        }
    };

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.library, menu);

        // Login button item
        mLoginButtonMenuItem = menu.findItem(R.id.action_login);
        // Every menu item below follows one pattern. If a subclass lists its id in
        // getExcludedMenuItems, it is hidden and disabled; otherwise it is styled. The null checks
        // cover a menu resource that lacks the id.
        if (isMenuItemExcluded(R.id.action_login)) {
            if (mLoginButtonMenuItem != null) {
                mLoginButtonMenuItem.setVisible(false);
                mLoginButtonMenuItem.setEnabled(false);
            }
        } else {
            // Starts with the logged-out icon. The real login state is applied further down, but
            // only once startup has completed.
            setLoginItemHighlight(false);
        }

        // Info screen item
        mInfoScreenItem = menu.findItem(R.id.action_info);
        if (isMenuItemExcluded(R.id.action_info)) {
            if (mInfoScreenItem != null) {
                mInfoScreenItem.setVisible(false);
                mInfoScreenItem.setEnabled(false);
            }
        } else {
            MenuUtil.setMenuItemHighlight(this, mInfoScreenItem, false);
        }

        // Feedback item
        mFeedbackItem = menu.findItem(R.id.action_feedback);
        if (isMenuItemExcluded(R.id.action_feedback)) {
            if (mFeedbackItem != null) {
                mFeedbackItem.setVisible(false);
                mFeedbackItem.setEnabled(false);
            }
        } else {
            MenuUtil.setMenuItemHighlight(this, mFeedbackItem, false);
        }

        // Restore purchases item
        mRestorePurchasesItem = menu.findItem(R.id.action_restore_purchases);
        if (isMenuItemExcluded(R.id.action_restore_purchases)) {
            if (mRestorePurchasesItem != null) {
                mRestorePurchasesItem.setVisible(false);
                mRestorePurchasesItem.setEnabled(false);
            }
        } else {
            DrawableUtil.tintDrawable(mRestorePurchasesItem.getIcon());
        }

        // Subscription item
        mSubscriptionItem = menu.findItem(R.id.action_subscription);
        if (isMenuItemExcluded(R.id.action_subscription)) {
            if (mSubscriptionItem != null) {
                mSubscriptionItem.setVisible(false);
                mSubscriptionItem.setEnabled(false);
            }
        } else {
            DrawableUtil.tintDrawable(mSubscriptionItem.getIcon());
            // Tinting alone does not decide visibility: updateSubscriptionButton hides the item
            // when no subscriptions are available.
            updateSubscriptionButton();
        }

        // Settings item
        mSettingsItem = menu.findItem(R.id.action_settings);
        if (isMenuItemExcluded(R.id.action_settings)) {
            if (mSettingsItem != null) {
                mSettingsItem.setVisible(false);
                mSettingsItem.setEnabled(false);
            }
        }

        // Before startupUI finishes, the login icon keeps its default. Later, onSyncFinished and
        // authentication events set it from the real state.
        if (isStartupCompleted) {
            setLoginItemHighlight(LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).isUserLoggedIn());
        }

        // Runs last, so configuration-driven visibility overrides the per-item setup above. With
        // no application configuration, the login, info and subscription items end up hidden.
        // Settings, feedback and restore items are not touched here.
        setMenuItemsVisibility(LibraryCpgManager.getInstance()
                .getEntity(ConfigurationStore.class)
                .anyApplicationConfiguration());
        return true;
    }

    @Override
    public void onBackPressed() {
        // When the fragment in the content container is one of these five dialog types, default
        // back handling removes it. Any other back press goes to the home screen and leaves this
        // activity in place.
        Fragment f = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (f != null && (f instanceof BaseInfoScreenDialogFragment
                || f instanceof FeedbackDialogFragment
                || f instanceof PreviewDialogFragment
                || f instanceof SettingsDialogFragment
                || f instanceof SubscriptionDialogFragment)) {
            super.onBackPressed();
        } else {
            onBackPressedAsHome();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The base class sees every item first, but its result is returned only for ids this
        // method does not handle itself.
        boolean handledBySuper = super.onOptionsItemSelected(item);

        if (id == R.id.action_subscription) {
            // On layouts where is_large_layout is false, the action bar is hidden before the
            // dialog opens. The matching close-event handler below shows it again.
            if (!getResources().getBoolean(R.bool.is_large_layout))
                hideActionBar();
            // No extras are passed. showSubscriptions opens nothing when
            // CoverpageDialogFragmentsManager reports no subscriptions.
            showSubscriptions(null);
            return true;
        } else if (id == R.id.action_login) {
            onLoginMenuSelected();
            return true;
        } else if (id == R.id.action_info) {
            onInfoMenuSelected();
            return true;
        } else if (id == R.id.action_feedback) {
            if (!getResources().getBoolean(R.bool.is_large_layout))
                hideActionBar();
            CoverpageDialogFragmentsManager.showFeedback();
            return true;
        } else if (id == R.id.action_restore_purchases) {
            restorePurchases();
            return true;
        } else if (id == R.id.action_settings) {
            if (!getResources().getBoolean(R.bool.is_large_layout))
                hideActionBar();
            CoverpageDialogFragmentsManager.showSettings();
            return true;
        }

        return handledBySuper;
    }

    /**
     * The spinner appears after REFRESH_SHOW_DELAY. The outcome is handled when a SyncEvent
     * arrives and is routed to onSyncFinished.
     */
    public void performSync() {
        showRefresh();

        LibraryCpgManager.getInstance().performSync();
    }
    // Events
    final public void onEventMainThread(SyncEvent event) {
        // These onEventMainThread handlers are delivered on the UI thread once startup has
        // registered the activity with EventBus. They are final, so subclasses customise through
        // the protected hooks they call.
        onSyncFinished(event.success, event.changesCount);
    }

    final public void onEventMainThread(DownloadedPublicationUpdatedEvent event) {
        // Only a publication that is fully downloaded and not logically deleted gets the
        // redownload prompt. Updates to deleted or unfinished downloads are ignored.
        if (event.publication != null) {
            if (!event.publication.getDeletedLogical() && event.publication.getDownloadStateEnum() == PublicationDownloadState.FINISHED) {
                showRedownloadAlert(R.string.PublicationUpdatedAlert_Body, event.publication);
            }
        }
    }

    final public void onEventMainThread(PricesUpdatedEvent event) {
        // After a price change the list is redrawn and purchases are restored with no completion
        // handler, so unlike the menu action this class shows no success or failure alert.
        updateLibraryAdapter();
        LibraryCpgManager.getInstance().getEntity(BillingStore.class).restorePurchases(null);
    }

    final public void onEventMainThread(BillingPurchasesRestoredEvent event) {
        updateLibraryAdapter();
    }

    final public void onEventMainThread(BillingSubscriptionsUpdatedEvent event) {
        updateLibraryAdapter();
    }

    final public void onEventMainThread(PublicationReadEvent event) {
        onReadPublication(event.publication);
    }

    final public void onEventMainThread(PublicationPreviewEvent event) {
        // Repeated preview events are dropped until resetPreviewShowed clears the flag, so one tap
        // cannot stack several previews.
        if (!mWasPreviewShowed) {
            if (!getResources().getBoolean(R.bool.is_large_layout)) {
                hideActionBar();
            }
            CoverpageDialogFragmentsManager.showPreview(event.publication);
            // Analytics records a preview start only when a preview is actually opened, never for
            // a dropped duplicate event.
            LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class).logPreviewPageViewStart(event.publication.getProductIdentifier(), event.publication.getName());
            mWasPreviewShowed = true;
        }
    }

    final public void onEventMainThread(PublicationDeleteEvent event) {
        deletePublicationAndRefreshAdapter(event.publication);
    }

    final public void onEventMainThread(AuthenticationStatusChangedEvent event) {
        onAuthenticationStatusChangedEvent(event);
    }

    final public void onEventMainThread(InfoScreenCloseEvent event) {
        // Matches the hideActionBar call made when the info screen opened on a non-large layout.
        // Large layouts never hid the bar, so there is nothing to restore.
        if (!getResources().getBoolean(R.bool.is_large_layout)) {
            showActionBar();
        }
    }

    final public void onEventMainThread(FeedbackScreenCloseEvent event) {
        onFeedbackScreenClosed();
    }

    final public void onEventMainThread(PreviewCloseEvent event) {
        if (!getResources().getBoolean(R.bool.is_large_layout))
            showActionBar();
    }

    final public void onEventMainThread(SettingsCloseEvent event) {
        if (!getResources().getBoolean(R.bool.is_large_layout))
            showActionBar();
    }

    final public void onEventMainThread(SubscriptionCloseEvent event) {
        if (!getResources().getBoolean(R.bool.is_large_layout))
            showActionBar();
    }

    /**
     * Subclasses can override this to supply their own drawables. setLoginItemHighlight applies
     * the result every time the login state is refreshed.
     */
    protected int getLoginButtonIconResId(boolean isLoggedIn) {
        if (isLoggedIn) {
            return R.drawable.ic_logout;
        } else {
            return R.drawable.ic_login;
        }
    }

    /**
     * Sends the user to the launcher in a new task instead of finishing. Pressing back on the
     * library therefore keeps this activity and its state alive.
     */
    protected void onBackPressedAsHome() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    protected void onLoginMenuSelected() {
        LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).startUserLoginFlow();
    }

    protected void onInfoMenuSelected() {
        if (!getResources().getBoolean(R.bool.is_large_layout))
            hideActionBar();
        CoverpageDialogFragmentsManager.showInfoScreen();
    }

    protected void onSyncFinished(boolean success, int changesCount) {
        // Runs on every SyncEvent, whether or not it succeeded. The steps are: menu state, content
        // refresh, purchase restore, migration, spinner hide, then banner and subscription retry.
        AuthenticationManager authenticationManager = LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class);

        //Set login menu item appearance depending on the state of the authentication
        setLoginItemHighlight(authenticationManager.isUserLoggedIn());
        // The application configuration may have arrived with this sync, so login, info and
        // subscription visibility are recomputed each time.
        setMenuItemsVisibility(LibraryCpgManager.getInstance()
                .getEntity(ConfigurationStore.class)
                .anyApplicationConfiguration());

        boolean serverError = false;

        // Only a successful sync with at least one change rebuilds content. Removed or hidden
        // publications are purged before the adapters reload, so they do not reappear. Otherwise
        // serverError is just the absence of an internet connection: success with zero changes and
        // a working connection still restores purchases.
        if (success && changesCount > 0) {
            LibraryCpgManager.getInstance().getEntity(PublicationStore.class).deleteRemovedOrHiddenPublications();
            updateTagsAdapter();
            updateLibraryAdapter();
        } else {
            serverError = !NetworkUtil.checkInternetConnection(this, true);
        }

        if (!serverError) {
            // Skipped only when the failure branch found no internet connection.
            authenticationManager.restoreUserPurchases();
        }

        // Checked after every sync. If old data exists, a non-cancelable alert with a progress bar
        // stays up until the listener reports completion or an error.
        final MigrationManager migrationManager = new MigrationManager(this);
        if (migrationManager.hasOldData()) {
            showMigrationAlert();
            migrationManager.startMigrationAsync(new MigrationManager.MigrationListener() {
                @Override
                public void onError(final Throwable e) {
                    hideMigrationAlert();

                    // The library reloads only when migration reported progress above zero. A run
                    // that failed before moving anything leaves the list as it was.
                    if (migrationManager.getActualProgress() > 0) {
                        updateLibraryAdapter();
                    }
                }

                @Override
                public void onComlete() {
                    hideMigrationAlert();

                    if (migrationManager.getActualProgress() > 0) {
                        updateLibraryAdapter();
                    }
                }

                @Override
                public void onProgress(final int progress) {
                    updateMigrationAlertProgress(progress);
                }
            });
        }

        // The spinner is hidden only after the delay chosen for this sync. For example, a
        // pull-started sync waits 500 ms, and the next automatic sync waits 1000 ms again.
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (mSwipeRefreshLayout != null) {
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }, mRefreshHideDelay);
        // Reset right after scheduling, because the posted runnable no longer reads the field.
        mRefreshHideDelay = AUTOMATIC_REFRESH_HIDE_DELAY;

        // Retries the banner once configuration may have loaded, and re-checks subscription
        // availability.
        refreshUi();
    }

    protected void onReadPublication(Publication publication) {
        // The last-read date is stored with update() before the reader starts, so it is recorded
        // even if the reader never returns a result.
        publication.setLastReadDate(new Date(System.currentTimeMillis()));
        publication.update();
        System.out.println("Read: " + publication.getName());

        ((LibraryCpgManager) LibraryCpgManager.getInstance()).cancelNotificationRelevantToPublication(publication);

        // The reader gets only the product identifier. onActivityResult reads back the same extra
        // key to find the publication when the reader returns cancelled.
        Intent intent = new Intent(this, PublicationReaderActivity.class);
        intent.putExtra("extra_publication_identifier", publication.getProductIdentifier());
        startActivityForResult(intent, READ_PUBLICATION_REQUEST);

        // The issue view is logged after the reader launch is requested, using the same identifier
        // and name.
        LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class).logIssueView(publication.getProductIdentifier(), publication.getName());
    }

    protected void onFeedbackScreenClosed() {
        if (!getResources().getBoolean(R.bool.is_large_layout))
            showActionBar();
    }

    protected void onAuthenticationStatusChangedEvent(AuthenticationStatusChangedEvent event) {
        // The login icon is updated before the lists reload, since the visible publications and
        // tags may depend on who is logged in.
        updateLoginItemHighlightByAuthStatusChanged(event.isUserLoggedIn);
        updateLibraryAdapter();
        updateTagsAdapter();
    }

    protected void updateLoginItemHighlightByAuthStatusChanged(boolean isUserLoggedIn){
        setLoginItemHighlight(isUserLoggedIn);
    }

    /**
     * Hook around the start sequence. The base version goes straight to hotStart, and a subclass
     * may run other steps first or instead.
     */
    protected void startFlow(final Bundle savedInstanceState) {
        hotStart(savedInstanceState);
    }

    /**
     * savedInstanceState is accepted but not used. The screen is rebuilt the same way on every
     * create, and startup must come before startupUI so event registration and cleanup precede the
     * first adapter load.
     */
    protected void hotStart(final Bundle savedInstanceState) {
        /*
         * First, run the startup code that registers the activity
         * and prepares the stored publications.
         */
        startup();

        /*
         * Next, set up the user interface.
         */
        startupUI();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is registered as current before anything else. onStart and handleIntent
        // register it again, so the manager points at it after the user returns or an intent
        // arrives.
        ApplicationManager.getInstance().setCurrentActivity(this);

        // Must be assigned before startFlow, because startupUI and handleIntent log through this
        // static logger.
        logger = LoggerFactory.getLogger(getClass());
        logger.info("onCreate called, logger configured successfully.");

        // The orientation request is made before the layout is inflated in startupUI.
        initScreenOrientation();
        startFlow(savedInstanceState);

        // Called after the UI has been built and the launch intent handled.
        LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).initializePianoAuthenticationDataProviderIfNeeded(this);
    }

    /**
     * Startup logic that runs when the activity is created.
     */
    protected void startup() {
        // Paired with unregister in onDestroy. Events posted before this point are not delivered
        // to this instance.
        EventBus.getDefault().register(this);

        // Reset last read date of downloaded publications if requested
        if (ApplicationManager.getInstance().getForceResetLatReadForDownloadedPublications()) {
            // The flag is cleared before the reset runs, so the reset happens once per request
            // even if a later create occurs.
            ApplicationManager.getInstance().setForceResetLastReadForDownloadedPublications(false);
            LibraryCpgManager.getInstance().getEntity(PublicationStore.class).resetLastReadDateForDownloadedPublications();
        }

        /*
         * delete publications eligible for automatic removal
         */
        onPerformAutomaticDeletePublications();
    }

    /**
     * Overridable hook. The base version delegates the automatic deletion to LibraryCpgManager,
     * which is cast to its concrete type for this call.
     */
    protected void onPerformAutomaticDeletePublications() {
        ((LibraryCpgManager) LibraryCpgManager.getInstance()).performAutomaticDeletePublications();
    }

    // Startup

    /**
     * The startupUI method, including all the functionality that
     * should be run every time the application was created.
     */
    public void startupUI() {
        // Everything below assumes setContentView succeeds and the layout holds swipe_container
        // and library_view; the views are looked up by those ids.
        logger.info("Starting up UI");

        // Initiate basic configuration of this activity

        // Basic UI config
        setContentView(R.layout.activity_library);

        // The background pattern is set on the swipe container, so it shows behind the list and
        // the tag strip inside it.
        mSwipeRefreshLayout = findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(onSwipeRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.cpg_accent_color);
        mSwipeRefreshLayout.setBackground(getResources().getDrawable(R.drawable.library_background_pattern));

        mLibraryView = findViewById(R.id.library_view);
        mLibraryView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Refresh is allowed only when the first item is visible with its top exactly at
                // 0. At a top of -10 it stays disabled, so an upward gesture scrolls the list
                // instead of starting a sync. An empty list has no children and also keeps refresh
                // disabled.
                boolean enable = false;
                if(view != null && view.getChildCount() > 0){
                    boolean firstItemVisible = view.getFirstVisiblePosition() == 0;
                    boolean topOfFirstItemVisible = view.getChildAt(0).getTop() == 0;
                    enable = firstItemVisible && topOfFirstItemVisible;
                }

                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setEnabled(enable);
                }
            }

        });
        // Must be read before updateTagsAdapter below, which decides on this value whether to
        // build the strip.
        areTagsDisabled = getResources().getBoolean(R.bool.tags_disabled);

        // Update UI content
        updateTagsAdapter();
        // Runs after the tag update because getCurrentTagPosition or getDefaultTag may have just
        // set mLastSelectedTag, which this call uses as the filter.
        updateLibraryAdapter();
        updateActionBar();

        // The result is kept so refreshUi can retry after a sync if configuration was missing at
        // startup.
        mBannerViewInitialized = initBanner();
        updateSubscriptionButton();

        // Handles edge-to-edge layout. The swipe container gets a top margin equal to the status
        // bar inset, and the insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(mSwipeRefreshLayout, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = insets.top;
            v.setLayoutParams(mlp);
            return windowInsets;
        });

        // Bottom padding equal to the navigation bar inset lets the last row scroll fully above
        // the system bar.
        ViewCompat.setOnApplyWindowInsetsListener(mLibraryView, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, 0, 0, bars.bottom);
            return windowInsets;
        });

        // Set only once every view and adapter exists, which is what onResume and
        // onCreateOptionsMenu wait for.
        isStartupCompleted = true;
        logger.info("Startup is complete.");
        // The launch intent is handled last, so the adapters already exist for notification and
        // hyperlink intents.
        handleIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause.
        ApplicationManager.getInstance().activityResumed();

        // initialize Facebook SDK on Resume (only when the Facebook App is initialized)
        if (isFacebookAppInitialized()) {
            FacebookSdk.setApplicationId(getFacebookAppId());

            // activate Facebook app events logging
            AppEventsLogger.activateApp(this);
        }

        // startupUI sets the flag inside onCreate, so this also runs on the first resume. It
        // reloads the banner and both adapters again right after startup.
        if (isStartupCompleted) {
            // Update banner view, subscription button and refresh content on resuming
            reloadBanner();
            updateSubscriptionButton();
            updateTagsAdapter();
            updateLibraryAdapter();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // An already running instance receives later intents here and handles them exactly like
        // the launching one.
        handleIntent(intent);
    }

    private void handleIntent(final Intent intent) {
        // Marks this activity as current before any early return, even for intents without extras.
        ApplicationManager.getInstance().setCurrentActivity(this);

        // Get intent
        if (intent == null) {
            return;
        }
        // An intent without extras carries nothing this method acts on.
        if (intent.getExtras() == null) {
            return;
        }

        logger.info("Handling Intent: " + intent.toUri(0));

        // Only one extra is handled per intent, in this priority: message, then
        // new_publication_available, then extra_schema_bundle.
        if (intent.getExtras().containsKey("message")) {
            String alertMessage = intent.getExtras().getString("message");
            if (alertMessage == null) {
                return;
            }
            // An empty message shows no dialog. A non-empty one gets a cancelable alert with a
            // single OK button.
            if (alertMessage.length() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AbstractLibraryActivity.this);
                builder.setMessage(alertMessage);
                builder.setNeutralButton(R.string.Global_Alert_OKButton_Title, null);
                builder.setCancelable(true);
                builder.create().show();
            }
        } else if (intent.getExtras().containsKey("new_publication_available")) {
            // The list is refreshed whenever a product identifier is present. The publication is
            // opened only if its download has finished, going through the same read handler as a
            // tap.
            if (intent.getExtras().containsKey("product-identifier")) {
                String productID = intent.getExtras().getString("product-identifier");
                Publication publication = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(productID);
                if (publication != null) {
                    if (publication.getDownloadStateEnum() == PublicationDownloadState.FINISHED) {
                        onEventMainThread(new PublicationReadEvent(publication));
                    }
                }
                mLibraryBaseAdapter.notifyDataSetChanged();
            }
        } else if (intent.getExtras().containsKey("extra_schema_bundle")) {
            Bundle hyperlinkIntentBundle = intent.getExtras().getBundle("extra_schema_bundle");

            // The integer identifier in the bundle picks the hyperlink type; only the
            // publication-purchase type is acted on.
            CoverpageHyperlinkSchema.Type schemeType = CoverpageHyperlinkSchema.Type.valueOf(hyperlinkIntentBundle.getInt("extra_schema_identifier"));

            if (schemeType == CoverpageHyperlinkSchema.Type.PUBLICATIONS_PURCHASE) {
                // The lookup goes through the adapter's data rather than the store, so it needs
                // the adapter to exist. Missing, null or empty identifiers stop silently.
                if (mLibraryBaseAdapter == null) {
                    return;
                }

                String publicationSchemaProductIdentifier = hyperlinkIntentBundle.getString("extra_schema_publication_id");
                if (publicationSchemaProductIdentifier == null) {
                    return;
                }
                if (publicationSchemaProductIdentifier.length() <= 0) {
                    return;
                }

                Publication publication = mLibraryBaseAdapter.getPublicationByProductIdentifier(publicationSchemaProductIdentifier);
                if (publication == null) {
                    return;
                }

                handlePublicationAction(publication);
            }
        }
    }

    private void handlePublicationAction(final Publication publication) {
        // PublicationActionConfigurator maps the publication to one action: read, download,
        // subscription download, purchase flow or an alert. A state not listed here does nothing.
        switch (PublicationActionConfigurator.configure(publication)) {
            case FINISHED:
                onEventMainThread(new PublicationReadEvent(publication));
                break;

            // A free publication is marked FREE before its download starts, so the purchase type
            // is set when downloading begins.
            case IS_FREE:
                publication.setPurchaseTypeEnum(PurchaseType.FREE);
                publication.getDownloader().initiateDownload();
                break;

            case IS_PURCHASED:
                publication.getDownloader().initiateDownload();
                break;

            case DOWNLOAD_VIA_SUBSCRIPTIONS:
                // The subscription interval covering the release date picks the recorded purchase
                // type. A print subscription records EXTERNAL_SUBSCRIPTION; any other type records
                // MARKET_SUBSCRIPTION.
                if (LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getActiveSubscriptionIntervalForDate(publication.getReleaseDate()).getSubscription().getTypeEnum() == SubscriptionType.PRINT) {
                    publication.setPurchaseTypeEnum(PurchaseType.EXTERNAL_SUBSCRIPTION);
                } else {
                    publication.setPurchaseTypeEnum(PurchaseType.MARKET_SUBSCRIPTION);
                }
                publication.getDownloader().initiateDownload();
                break;

            case IS_SANDBOX_WITH_PRICE:
                PublicationActionConfigurator.sandboxPurchaseConfirmationAlertForPublication(publication).show();
                break;

            case IS_SANDBOX_UNAVAILABLE_PRICE:
                PublicationActionConfigurator.priceUnavailableAlertSandboxForPublication(publication).show();
                break;

            case NO_SANDBOX_WITH_PRICE:
                // The download starts and the purchase is logged only after the billing flow
                // reports success. A failed or abandoned purchase leaves the publication as it
                // was.
                LibraryCpgManager.getInstance().getEntity(BillingStore.class).launchPurchaseFlowForPublication(publication, new BillingStore.CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        publication.getDownloader().initiateDownload();
                        LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class).logIssuePurchases(publication.getProductIdentifier(), publication.getName(), publication.getPrice());
                    }

                    @Override
                    public void onFailure() {

                    }
                });
                break;

            case MARKET_SUBSCRIPTIONS_CLEAR_FOR_SALE:
                PublicationActionConfigurator.priceUnavailableSubscribeAlertNonSandboxWithPublicationTitle(publication.getName()).show();
                break;

            case UNAVAILABLE_PRICE:
                PublicationActionConfigurator.priceUnavailableAlertNonSandboxWithPublicationTitle(publication.getName()).show();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Uses the same guard as the activation in onResume, so deactivation happens only when
        // activation could have happened.
        if (isFacebookAppInitialized()) {
            // deactivate Facebook SDK
            AppEventsLogger.deactivateApp(this);
        }

        ApplicationManager.getInstance().activityPaused();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ApplicationManager.getInstance().setCurrentActivity(this);
        // Clears keep-screen-on when the library comes to the front.
        ApplicationManager.getInstance().keepScreenOn(false);

        LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class).onStartActivity(this);

        // The notification permission check runs on every start, with this activity as context.
        LibraryCpgManager.getInstance().handleNotificationPermission(this);

        Piano.getInstance().setContext(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class).onStopActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Paired with the registration in startup. After this point no event handler runs for this
        // instance.
        EventBus.getDefault().unregister(this);
    }

    protected void updateActionBar() {
        logger.info("Updating action bar");
        setActionBarHomeButtonEnable(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a cancelled result from the reader is acted on. If it carries the identifier and
        // the publication still exists, the data-lost redownload prompt is shown. Other result
        // codes, or no data, are ignored.
        if (requestCode == READ_PUBLICATION_REQUEST) {
            if (resultCode == RESULT_CANCELED) {
                if (data != null) {
                    String productIdentifier = data.getExtras().getString("extra_publication_identifier");
                    Publication publication = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(productIdentifier);
                    if (publication != null) {
                        showRedownloadAlert(R.string.PublicationDataLostAlert_Body, publication);
                    }
                }
            }
        }
    }

    private void deletePublicationAndRefreshAdapter(Publication publication) {
        // The list is refreshed both when deletion starts and when it ends, so the item shows its
        // in-progress state and then its final one.
        LibraryCpgManager.getInstance().getEntity(PublicationStore.class).deleteStoredFilesOfPublication(publication, new Publication.DeleteStoredFilesListener() {
            @Override
            public void onStart() {
                updateLibraryAdapter();
            }

            @Override
            public void onEnd() {
                updateLibraryAdapter();
            }
        });
    }

    private void showSubscriptions(Bundle extras) {
        // Does nothing when no subscriptions are available, even though the menu handler has
        // already hidden the action bar.
        if (CoverpageDialogFragmentsManager.isSubscription()) {
            CoverpageDialogFragmentsManager.showSubscriptionFragment(extras);
        }
    }

    /**
     * A linear scan of the subclass's list. A null array means nothing is excluded; for example,
     * returning {R.id.action_login} hides the login item everywhere visibility is decided.
     */
    private boolean isMenuItemExcluded(int menuItemId) {
        int[] excludedMenuItems = getExcludedMenuItems();
        if (excludedMenuItems == null) {
            return false;
        }

        for (int i = 0; i < excludedMenuItems.length; i++) {
            if (excludedMenuItems[i] == menuItemId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the icon changes with the login state. The highlight is always applied with true,
     * whether or not the user is logged in.
     */
    private void setLoginItemHighlight(boolean isLoggedIn) {
        if (mLoginButtonMenuItem == null) {
            return;
        }

        mLoginButtonMenuItem.setIcon(getLoginButtonIconResId(isLoggedIn));
        MenuUtil.setMenuItemHighlight(this, mLoginButtonMenuItem, true);
    }

    private void refreshUi() {
        updateSubscriptionButton();
        // Banner setup is retried only while it has not succeeded, so a configured banner is not
        // rebuilt after every sync.
        if (!mBannerViewInitialized) {
            initBanner();
        }
    }

    private void restorePurchases() {
        // This user-started restore reports its outcome in an alert, unlike the silent restore
        // triggered by price updates.
        LibraryCpgManager.getInstance().getEntity(BillingStore.class).restorePurchases(new BillingStore.CompletionHandler() {
            @Override
            public void onSuccess() {
                restoreSuccessAlert();
            }

            @Override
            public void onFailure() {
                restoreFailureAlert();
            }
        });
    }

    private void restoreSuccessAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.Purchases_RestoreCompletedAlert_Body);
        builder.setTitle(R.string.Purchases_RestoreCompletedAlert_Title);
        builder.setNeutralButton(R.string.Global_Alert_OKButton_Title, null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void restoreFailureAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.PurchasesFailed_Alert_Body));
        builder.setNeutralButton(R.string.Global_Alert_OKButton_Title, null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Default: nothing is excluded. Subclasses return menu ids to hide and disable those items
     * permanently.
     */
    protected int[] getExcludedMenuItems() {
        return null;
    }

    /**
     * Hook called at the end of every visibility recomputation, after the login, info and
     * subscription items have been set.
     */
    protected void onMenuItemsVisibilityUpdated() {
    }

    private void setMenuItemsVisibility(ApplicationConfiguration configuration) {
        if (mLoginButtonMenuItem != null) {
            // Login is shown only when the configuration has a non-empty login service URL and the
            // item is not excluded. An empty URL hides it.
            if (configuration != null && configuration.getLoginServiceURL() != null && !configuration.getLoginServiceURL().isEmpty() && !isMenuItemExcluded(R.id.action_login)) {
                mLoginButtonMenuItem.setVisible(true);
                mLoginButtonMenuItem.setEnabled(true);
            } else {
                mLoginButtonMenuItem.setVisible(false);
                mLoginButtonMenuItem.setEnabled(false);
            }
        }

        if (mInfoScreenItem != null) {
            // Info and subscription need only some configuration to exist; their content is not
            // checked.
            if (configuration != null && !isMenuItemExcluded(R.id.action_info)) {
                mInfoScreenItem.setVisible(true);
                mInfoScreenItem.setEnabled(true);
            } else {
                mInfoScreenItem.setVisible(false);
                mInfoScreenItem.setEnabled(false);
            }
        }

        if (mSubscriptionItem != null) {
            if (configuration != null && !isMenuItemExcluded(R.id.action_subscription)) {
                mSubscriptionItem.setVisible(true);
                mSubscriptionItem.setEnabled(true);
            } else {
                mSubscriptionItem.setVisible(false);
                mSubscriptionItem.setEnabled(false);
            }
        }

        onMenuItemsVisibilityUpdated();
    }

    /**
     * Used both for content updates and for data lost in the reader; the body text is the only
     * difference. Cancelling leaves the stored files untouched.
     */
    private void showRedownloadAlert(int alertBodyStringResId, final Publication publication) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(publication.getName());
        builder.setMessage(alertBodyStringResId);
        builder.setPositiveButton(R.string.PublicationUpdatedAlert_RedownloadNowButton_Title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Stored files are removed before the new download starts, with no listener, so
                // the redownload begins right after the delete call.
                publication.deleteStorredFiles(null);
                publication.getDownloader().initiateDownload();
            }
        });
        builder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, null);
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showRefresh() {
        // Showing waits REFRESH_SHOW_DELAY and skips setRefreshing if the spinner is already
        // visible, for example when a pull gesture started it.
        final Handler handler = new Handler();

        //show the refresh indicator after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSwipeRefreshLayout != null) {
                    if (!mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                }
            }
        }, REFRESH_SHOW_DELAY);
    }

    /**
     * Non-null only while the migration alert is on screen. hideMigrationAlert nulls it, so later
     * progress callbacks find nothing to update.
     */
    private AlertDialog mMigrationAlert;

    private void showMigrationAlert() {
        final AlertDialog.Builder migrationAlertBuilder = new AlertDialog.Builder(this);
        migrationAlertBuilder.setTitle(this.getResources().getString(R.string.Library_InitialMigrationAlert_Title));
        migrationAlertBuilder.setMessage(this.getResources().getString(R.string.Library_InitialMigrationAlert_Body));
        View view = getLayoutInflater().inflate(R.layout.migration_alert_layout, null);
        migrationAlertBuilder.setView(view);
        migrationAlertBuilder.setCancelable(false);
        mMigrationAlert = migrationAlertBuilder.create();
        mMigrationAlert.show();
    }

    private void hideMigrationAlert() {
        if (mMigrationAlert != null) {
            mMigrationAlert.dismiss();
            mMigrationAlert = null;
        }
    }

    private void updateMigrationAlertProgress(final int progress) {
        if (mMigrationAlert != null) {
            // The progress bar comes from the inflated migration layout. Each callback makes it
            // determinate and sets the reported value.
            final ProgressBar progressBar = mMigrationAlert.findViewById(R.id.progressBar);
            if (progressBar != null) {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progress);
            }
        }
    }

    private void updateSubscriptionButton() {
        if (mSubscriptionItem == null) {
            logger.warn("No subscription menu item, cannot update it.");
            return;
        }

        // Shown only when subscriptions exist and the item is not excluded; otherwise hidden. Only
        // visibility changes here, never the enabled state.
        if (CoverpageDialogFragmentsManager.isSubscription()) {
            logger.info("Subscriptions are present, enabling subscription button.");
            if (!isMenuItemExcluded(R.id.action_subscription)) {
                mSubscriptionItem.setVisible(true);
            }
        } else {
            logger.info("Subscriptions are unavailable, disabling subscription button.");
            mSubscriptionItem.setVisible(false);
        }
    }

    private void initScreenOrientation() {
        // Large layouts follow the sensor in every orientation; all others are locked to portrait.
        if (getResources().getBoolean(R.bool.is_large_layout)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    // views inicialization and updating

    private void updateTagsAdapter() {
        // Tags are read from the store on every call, before the disabled check.
        List<Tag> tags = LibraryCpgManager.getInstance().getEntity(TagsStore.class).getAll();

        // The first call looks up the view and, unless tags are disabled, adds the divider
        // decoration, the selection listener and a fade-in. Later calls skip straight to
        // refreshing data.
        if (mTagsRecyclerView == null) {
            mTagsRecyclerView = findViewById(R.id.tagsRecyclerView);

            if (areTagsDisabled) {
                mTagsRecyclerView.setVisibility(View.GONE);
                return;
            }

            TagsItemDecoration tagsItemDecoration = new TagsItemDecoration(this, R.drawable.tags_divider);
            mTagsRecyclerView.addItemDecoration(tagsItemDecoration);
            mTagsRecyclerView.setOnItemSelectedListener(mTagsItemSelectedListener);

            // The fade runs for 500 ms after a 500 ms offset, and fillAfter keeps the strip fully
            // opaque once it ends.
            AlphaAnimation alpha = new AlphaAnimation(0, 1);
            alpha.setDuration(500);
            alpha.setStartOffset(500);
            alpha.setFillAfter(true);
            mTagsRecyclerView.startAnimation(alpha);
        } else {
            if (areTagsDisabled) {
                return;
            }
        }

        // The adapter is created once with the first tag list; later lists go through refresh.
        if (mTagsAdapter == null) {
            mTagsAdapter = new TagsAdapter(tags);
            mTagsRecyclerView.setAdapter(mTagsAdapter);
        } else {
            mTagsAdapter.refresh(tags);
        }

        // Restores the saved tag by its stored record id. When that id is missing or no longer in
        // the list, the default tag is selected and scrolled to.
        int position = getCurrentTagPosition(tags);
        if (position < 0) {
            mTagsRecyclerView.selectAndScrollToTag(getDefaultTag(tags));
        } else {
            mTagsRecyclerView.selectScrollTo(position);
        }
    }

    /**
     * On selection the tag is remembered in memory, its record id is persisted through TagsStore,
     * and the list is reloaded for that tag.
     */
    private HorizontalSnappingRecyclerView.OnItemSelectedListener mTagsItemSelectedListener = new HorizontalSnappingRecyclerView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(RecyclerView.Adapter adapter, View itemView, int position) {
            mLastSelectedTag = mTagsAdapter.getItemData(position);
            TagsStore.saveLastSelectedTagId(mLastSelectedTag.getRecordId());
            updateLibraryAdapter(mLastSelectedTag);
        }
    };

    private void updateLibraryAdapter() {
        updateLibraryAdapter(mLastSelectedTag);
    }

    /**
     * A match also sets mLastSelectedTag. The method returns -1 when no id is saved, the list is
     * null, or the saved id is not in the list.
     */
    private int getCurrentTagPosition(List<Tag> tags) {
        Long tagId = TagsStore.readLastSelectedTagId();

        if (tagId != null) {
            if (tags != null) {
                for (int i = 0; i < tags.size(); i++) {
                    Tag tag = tags.get(i);
                    if (tag.getRecordId() == tagId.longValue()) {
                        mLastSelectedTag = tag;
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * The designated default tag also becomes mLastSelectedTag. A null list returns null.
     */
    private Tag getDefaultTag(List<Tag> tags) {
        if (tags != null) {
            for (int i = 0; i < tags.size(); i++) {
                Tag tag = tags.get(i);
                // -100 is the record id of the default tag
                if (tag.getRecordId() == -100L) {
                    mLastSelectedTag =  tag;
                    return tag;
                }
            }
            // With no default tag the first tag is returned, but mLastSelectedTag is left
            // unchanged in this case.
            return tags.get(0);
        }
        return null;
    }

    private void updateLibraryAdapter(Tag selectedTag) {
        logger.info("Updating library adapter");

        // A null tag passes a null id to the store query.
        Long tagId = selectedTag != null ? Long.valueOf(selectedTag.getRecordId()) : null;
        List<Publication> publications = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getAllPublicationsFromContentServer(tagId);

        // The first call creates the adapter and attaches it if the list view already exists.
        if (mLibraryBaseAdapter == null) {
            logger.info("Creating new instance of library adapter");
            mLibraryBaseAdapter = new LibraryBaseAdapter(publications);
            if (mLibraryView != null) {
                mLibraryView.setAdapter(mLibraryBaseAdapter);
            }
        } else {
            logger.info("Library adapter instance already present.");
            // Re-attaches an adapter that was created while the list view was still null, then
            // swaps in the new data.
            if (mLibraryView != null && mLibraryView.getAdapter() == null) {
                mLibraryView.setAdapter(mLibraryBaseAdapter);
            }

            mLibraryBaseAdapter.setData(publications);
            mLibraryBaseAdapter.notifyDataSetChanged();
        }
    }

    private void reloadBanner() {
        if (mBannerView != null) {
            mBannerView.reload();
        }
    }

    private boolean initBanner() {
        // The banner needs an application configuration, a large layout and a non-empty banner
        // script; any missing piece returns false, so refreshUi tries again later.
        if (LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration() == null || !getResources().getBoolean(R.bool.is_large_layout)) {
            return false;
        }

        String libraryBannerScript = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration().getLibraryBannerScript();
        if (libraryBannerScript == null) {
            return false;
        }
        if (libraryBannerScript.isEmpty()) {
            return false;
        }

        if (mBannerView == null) {
            mBannerView = findViewById(R.id.library_banner_view);
        }

        String adHostsAndroidAuthorizedOrigin = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration().getHttpReferer();
        // When the configuration has no HTTP referer, a fixed default origin is passed to the
        // banner instead.
        if (adHostsAndroidAuthorizedOrigin == null) {
            adHostsAndroidAuthorizedOrigin = "http://www.publisher.example";
        }

        if (mBannerView != null) {
            logger.info("Initializing banner view and banner script");
            mBannerView.configure(libraryBannerScript, adHostsAndroidAuthorizedOrigin, mOnBannerListener);
        } else {
            logger.warn("Banner view is null, cannot onCreate banner.");
        }

        // Returns true even when the banner view is missing from the layout, so refreshUi stops
        // retrying once configuration and script are present.
        return true;
    }
}
