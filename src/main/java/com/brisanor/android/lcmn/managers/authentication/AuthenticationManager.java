/*
 * Handles user sign-in for the library, choosing between a Piano ID flow and an external login
 * service according to a string resource. The login flag, username and password are kept in a
 * private SharedPreferences file. Each write commits synchronously, and each change of the flag
 * posts an AuthenticationStatusChangedEvent on the default EventBus. The public entry points
 * (startUserLoginFlow, initiateLoginFlow, initiateLogoutFlow, restoreUserPurchases) lead to a
 * strategy run, whose completion callback rewrites subscription intervals and publication purchase
 * types in the stores before marking the user logged in. For the Piano path,
 * initializePianoAuthenticationDataProviderIfNeeded must be called first with a ComponentActivity;
 * otherwise the Piano run logs an error and stops.
 */
package com.brisanor.android.lcmn.managers.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.ComponentActivity;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.utils.NetworkUtil;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.events.AuthenticationStatusChangedEvent;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.SubscriptionType;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import de.greenrobot.event.EventBus;

import io.piano.android.consents.PianoConsents;
import io.piano.android.id.PianoId;

import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no login state in memory apart from the restore flag and the Piano data provider; login
 * state is always read back from preferences.
 */
public class AuthenticationManager extends AbstractEntity {
    private static final Logger logger = LoggerFactory.getLogger(AuthenticationManager.class);

    /**
     * Name of the preferences file that holds the three keys below.
     */
    private static final String PREFERENCES_NAME = "AuthenticationPreferences";
    private static final String IS_USER_LOGGED_IN = "isUserLoggedIn";
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";

    /**
     * Set to true by restoreUserPurchases and back to false by initiateLoginFlow. While it is
     * true, a successful external login does not show the server's custom message or redirect.
     * Nothing in the callbacks clears it after a restore finishes.
     */
    protected boolean mRestoring = false;
    /**
     * Stays null unless the strategy is PIANO when
     * initializePianoAuthenticationDataProviderIfNeeded runs, and runPianoAuthenticationStrategy
     * refuses to run without it.
     */
    private PianoAuthenticationDataProvider mPianoAuthenticationDataProvider;

    public AuthenticationManager(IAbstractEntityProvider provider) {
        super(provider);
    }

    /**
     * Does nothing for the NONE and EXTERNAL strategies. Calling it again replaces any earlier
     * provider with a new one bound to the given activity.
     */
    public void initializePianoAuthenticationDataProviderIfNeeded(ComponentActivity activity) {
        if (getAuthenticationStrategyType() == AuthenticationStrategyType.PIANO) {
            mPianoAuthenticationDataProvider = new PianoAuthenticationDataProvider();
            mPianoAuthenticationDataProvider.initialize(activity);
        }
    }

    public String getUsername() {
        // Returns null when no username has been stored, including after logout, because
        // storeUserCredentials(null, null) removes the key.
        return getPreferences().getString(USERNAME_KEY, null);
    }
    /**
     * Writes only the username and leaves the stored password and the login flag as they are.
     */
    public void setUsername(String username) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(USERNAME_KEY, username);
        editor.commit();
    }

    /**
     * Returns null after logout, for the same reason as getUsername.
     */
    public String getPassword() {
        return getPreferences().getString(PASSWORD_KEY, null);
    }
    public void setPassword(String password) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PASSWORD_KEY, password);
        editor.commit();
    }

    /**
     * Reads the token from the PianoTokenStorage singleton through the application context, so it
     * works without a current activity; returns null when no token is stored.
     */
    public String getPianoAccessToken() {
        Context context = ApplicationManager.getInstance().getApplicationContext();
        PianoTokenStorage pianoTokenStorage = PianoTokenStorage.getInstance(context);
        PianoTokenStorage.PianoToken token = pianoTokenStorage.getToken();
        return (token != null) ? token.getAccessToken() : null;
    }

    /**
     * Resolution order: the application configuration's value first, then the piano_publisher_aid
     * string resource when that value is null. With no configuration at all, the resource is never
     * read and null comes back. An empty result is turned into null, so callers only need a null
     * check. Example: the configuration exists, its AID is null and the resource is empty, so the
     * result is null.
     */
    public String getPianoPublisherAID() {
        ApplicationConfiguration appConfig = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
        String aid = null;

        Context context = ApplicationManager.getInstance().getApplicationContext();

        if (appConfig != null) {
            aid = appConfig.getPianoPublisherAID();

            if (aid == null) {
                aid = context.getResources().getString(R.string.piano_publisher_aid);
            }
        }

        if (aid == null || aid.isEmpty()) {
            return null;
        }

        return aid;
    }

    /**
     * Follows the same fallback as getPianoPublisherAID, using the piano_resource_id resource:
     * configuration value, then resource, then null for a missing or empty result.
     */
    public String getPianoResourceID() {
        ApplicationConfiguration appConfig = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
        String resourceID = null;

        Context context = ApplicationManager.getInstance().getApplicationContext();

        if (appConfig != null) {
            resourceID = appConfig.getPianoResourceID();

            if (resourceID == null) {
                resourceID = context.getResources().getString(R.string.piano_resource_id);
            }
        }

        if (resourceID == null || resourceID.isEmpty()) {
            return null;
        }

        return resourceID;
    }

    public boolean isUserLoggedIn() {
        // Defaults to false when the flag has never been written.
        return getPreferences().getBoolean(IS_USER_LOGGED_IN, false);
    }

    /**
     * The flag is committed before the event is posted, so a subscriber that calls isUserLoggedIn
     * while handling the event already reads the new value.
     */
    protected void setUserLoggedInStatus(boolean isLoggedIn) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(IS_USER_LOGGED_IN, isLoggedIn);
        editor.commit();
        EventBus.getDefault().post(new AuthenticationStatusChangedEvent(isLoggedIn));
    }

    /**
     * Both values are stored only when both are non-empty; otherwise both keys are removed, so a
     * half pair is never kept. Example: ("ann", "") removes both the username and the password.
     */
    protected void storeUserCredentials(String username, String password) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (username != null && username.length() > 0 && password != null && password.length() > 0) {
            editor.putString(USERNAME_KEY, username);
            editor.putString(PASSWORD_KEY, password);
        } else {
            editor.remove(USERNAME_KEY);
            editor.remove(PASSWORD_KEY);
        }
        editor.commit();
    }

    /**
     * Acts as a toggle: when logged out it starts login, and when logged in it asks for logout
     * confirmation.
     */
    public void startUserLoginFlow() {
        if (!isUserLoggedIn()) {
            initiateLoginFlow();
        } else {
            initiateLogoutFlow();
        }
    }

    /**
     * Returns at once when the user is not flagged as logged in. Each cleanup step below runs
     * before the flag is cleared, so the status event is posted only after credentials, token and
     * subscriptions are gone.
     */
    protected void logoutUser() {
        if (!isUserLoggedIn())
            return;

        storeUserCredentials(null, null);

        // Cleanup Piano Token if needed
        Context context = ApplicationManager.getInstance().getApplicationContext();
        PianoTokenStorage pianoTokenStorage = PianoTokenStorage.getInstance(context);
        PianoTokenStorage.PianoToken token = pianoTokenStorage.getToken();

        if (token != null) {
            // The SDK is initialised before signOut uses its instance. That initialisation happens
            // only for the PIANO strategy when an AID resolves.
            initializePianoIdIfNeeded();
            PianoId.getInstance().signOut(token.getAccessToken());
            pianoTokenStorage.clearToken();
        }

        Subscription printSubscription = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getPrintSubscription();
        if (printSubscription != null) {
            // The subscription's intervals are deleted in one transaction on the writable session
            // before the subscription entity itself is deleted.
            LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession().getSubscriptionIntervalDao().deleteInTx(printSubscription.getIntervals());
            printSubscription.delete();
        }

        // Same removal for the Piano subscription, so neither kind of entitlement survives logout.
        Subscription pianoSubscription = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getPianoSubscription();
        if (pianoSubscription != null) {
            LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession().getSubscriptionIntervalDao().deleteInTx(pianoSubscription.getIntervals());
            pianoSubscription.delete();
        }

        // Publication cleanup runs only after both subscriptions are deleted, and the logged-out
        // flag is written last.
        LibraryCpgManager.getInstance().getEntity(PublicationStore.class).cleanupPubsWhoWereNotLongerDownloaded();
        setUserLoggedInStatus(false);
    }

    public void initiateLoginFlow() {
        // Does nothing when already logged in; use initiateLogoutFlow or startUserLoginFlow in
        // that case.
        if (isUserLoggedIn())
            return;

        // Reset mRestoring flag
        mRestoring = false;
        // With mRestoring cleared, a later successful external login shows its custom message or
        // redirect.
        showLoginCredentialsPrompt();
    }

    public void initiateLogoutFlow() {
        if (!isUserLoggedIn())
            return;

        // The dialog title is the stored username, or for PIANO the stored token's email; logout
        // happens only if the user confirms.
        AlertDialog alertDialog = getConfirmLogoutAlertDialog(getUsername());
        alertDialog.show();
    }

    /**
     * Reuses the stored credentials. The Piano path ignores them and runs its own flow.
     */
    public void restoreUserPurchases() {
        if (!isUserLoggedIn())
            return;

        mRestoring = true;
        runAuthenticationStrategy(getUsername(), getPassword());
    }

    /**
     * The authentication_strategy resource is read on every call and compared with the enum names
     * without regard to case. For example "Piano", "piano" or "PIANO" all give PIANO, and any
     * other text, including an empty one, gives NONE.
     */
    public AuthenticationStrategyType getAuthenticationStrategyType() {
        Context context = ApplicationManager.getInstance().getApplicationContext();

        String authStrategy = context.getResources().getString(R.string.authentication_strategy);
        if (authStrategy.equalsIgnoreCase(AuthenticationStrategyType.PIANO.name().toLowerCase())) {
            return AuthenticationStrategyType.PIANO;
        } else if (authStrategy.equalsIgnoreCase(AuthenticationStrategyType.EXTERNAL.name().toLowerCase())) {
            return AuthenticationStrategyType.EXTERNAL;
        } else {
            return AuthenticationStrategyType.NONE;
        }
    }

    /**
     * Initialises the SDK only for the PIANO strategy and when an AID resolves, passing a
     * PianoConsents instance built from the same application context; otherwise it logs a warning
     * and leaves the SDK untouched.
     */
    protected void initializePianoIdIfNeeded() {
        final Context context = ApplicationManager.getInstance().getApplicationContext();
        if (getAuthenticationStrategyType() == AuthenticationStrategyType.PIANO) {
            String pianoPublisherAID = getPianoPublisherAID();
            if (pianoPublisherAID != null) {
                PianoId.init(context, "https://buy-eu.piano.io", pianoPublisherAID, PianoConsents.init(context));
            } else {
                logger.warn("Piano Publisher AID is not set in Application Configuration, cannot initialize PianoId SDK.");
            }
        }
    }

    /**
     * The current activity is checked before the strategy, so a missing activity stops every
     * strategy. PIANO goes straight to the Piano flow with no dialog, while EXTERNAL shows the
     * credential prompt.
     */
    private void showLoginCredentialsPrompt() {
        AuthenticationStrategyType authStrategy = getAuthenticationStrategyType();

        Activity activity = ApplicationManager.getInstance().getCurrentActivity();
        if (activity == null) {
            logger.error("Current activity is null, cannot proceed with login flow.");
            return;
        }

        if (authStrategy == AuthenticationStrategyType.NONE) {
            logger.error("Authentication strategy is set to NONE, cannot proceed with login flow.");
            return;
        }

        if (authStrategy == AuthenticationStrategyType.PIANO) {
            runPianoAuthenticationStrategy();
        } else if (authStrategy == AuthenticationStrategyType.EXTERNAL) {
            final AlertDialog loginCredentialsPromptAlertDialog = getLoginCredentialsPromptAlertDialog();
            // The dialog is shown before its fields and button are looked up, because an
            // AlertDialog creates its content views and buttons only once it is shown.
            loginCredentialsPromptAlertDialog.show();
            final EditText username = loginCredentialsPromptAlertDialog.findViewById(R.id.login_credential_promt_alert_username);
            final EditText password = loginCredentialsPromptAlertDialog.findViewById(R.id.login_credential_promt_alert_password);
            final Button positiveButton = loginCredentialsPromptAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

            // Apply color to divider
            int dividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
            View divider = loginCredentialsPromptAlertDialog.findViewById(dividerId);
            if (divider != null) {
                int colorResId = activity.getResources().getIdentifier("cpg_accent_color", "color", activity.getPackageName());
                divider.setBackgroundColor(activity.getResources().getColor(colorResId));
            }

            // Sets the first state, which is disabled while both fields are empty. The two
            // watchers below recompute it on every text change in either field.
            updatePositiveButtonEnable(positiveButton, username, password);
            username.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    updatePositiveButtonEnable(positiveButton, username, password);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            password.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    updatePositiveButtonEnable(positiveButton, username, password);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // The Handler is bound to the calling thread's looper. The 100 ms delay lets the
            // dialog window take focus before the soft keyboard is requested for the username
            // field.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                final InputMethodManager inputManager = (InputMethodManager) ApplicationManager.getInstance().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(username, InputMethodManager.SHOW_IMPLICIT);
            }, 100);
        }
    }

    /**
     * The username and password are used only by the EXTERNAL strategy; for NONE an error is
     * logged and nothing else happens.
     */
    protected void runAuthenticationStrategy(String username, String password) {
        AuthenticationStrategyType authStrategyType = getAuthenticationStrategyType();

        if (authStrategyType == AuthenticationStrategyType.NONE) {
            logger.error("Authentication strategy is set to NONE, cannot proceed with authentication.");
        } else if (authStrategyType == AuthenticationStrategyType.PIANO) {
            runPianoAuthenticationStrategy();
        } else if (authStrategyType == AuthenticationStrategyType.EXTERNAL) {
            runExternalAuthenticationStrategy(username, password);
        }
    }

    private void runPianoAuthenticationStrategy() {

        // Without the provider created by initializePianoAuthenticationDataProviderIfNeeded, the
        // Piano run stops here and no alert is shown.
        if (mPianoAuthenticationDataProvider == null) {
            logger.error("PianoAuthenticationDataProvider is null, cannot proceed with Piano authentication.");
            return;
        }

        initializePianoIdIfNeeded();

        // The AID and resource ID passed here can be null when neither configuration nor resources
        // supply them.
        final PianoAuthenticationStrategy authStrategy = new PianoAuthenticationStrategy(mPianoAuthenticationDataProvider, getPianoPublisherAID(), getPianoResourceID());
        // The current activity is fetched again when the callback runs, since the activity that
        // started the flow may no longer be current.
        authStrategy.runWithCompletionHandler(error -> {
            Activity activity = ApplicationManager.getInstance().getCurrentActivity();
            if (activity == null) {
                logger.error("Current activity is null, cannot proceed with Piano authentication result handling.");
                return;
            }

            if (error != null) {
                logger.error("Piano auth strategy result with error: ", error);
                NetworkUtil.showUnknownConnectionAlert(activity);
            } else {

                PianoAuthenticationStrategy.Result strategyResult = authStrategy.getAuthenticationResult();

                // An INVALID_LOGIN result with no token means Piano returned nothing, so it ends
                // silently. With a token, the user is logged out and offered a retry.
                if (strategyResult == PianoAuthenticationStrategy.Result.INVALID_LOGIN) {

                    // Don't show invalid login alert if no token was retrieved from Piano.
                    if (authStrategy.getPianoIdAuthSuccessToken() != null) {
                        // User entered invalid login, logout and show alert
                        logoutUser();
                        AlertDialog alert = getDefaultInvalidLoginAlertDialog();
                        alert.show();
                    }

                } else if (strategyResult == PianoAuthenticationStrategy.Result.REFRESH_TOKEN_FAILED) {

                    // A failed token refresh logs the user out and then starts a new login.
                    // logoutUser acts only if the flag was set, and initiateLoginFlow runs only
                    // because the flag is now false.
                    logoutUser();
                    initiateLoginFlow();

                } else if (strategyResult == PianoAuthenticationStrategy.Result.LOGIN_SUCCEED) {

                    // ##########################################################################################
                    // Save Piano access token in persisted storage
                    // ##########################################################################################
                    PianoTokenStorage pianoTokenStorage = PianoTokenStorage.getInstance(activity);
                    // The token is saved first, so getPianoAccessToken and the logout dialog can
                    // read it afterwards.
                    PianoTokenStorage.PianoToken pianoToken = authStrategy.getPianoIdAuthSuccessToken();
                    pianoTokenStorage.saveToken(pianoToken);

                    // When the strategy holds no token, it stops with a generic alert before any
                    // subscription data or the login flag changes.
                    if (authStrategy.getPianoIdAuthSuccessToken() == null) {
                        logger.error("Piano ID token is null after successful login, cannot proceed.");
                        NetworkUtil.showUnknownConnectionAlert(activity);
                        return;
                    }

                    // ##########################################################################################
                    // Get Piano Subscription Intervals and replace
                    // ##########################################################################################

                    // First, cleanup old Piano subscription intervals
                    SubscriptionStore subscriptionStore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
                    // Old Piano intervals are removed first, so the returned list replaces the
                    // stored one rather than adding to it. Example: two returned intervals leave
                    // exactly two on the single Piano subscription.
                    subscriptionStore.deleteAllSubscriptionIntervalsByType(SubscriptionType.PIANO);

                    // Then create new one if user has any active subscription(s).
                    if (authStrategy.getPurchasedPrintSubscriptionIntervals() != null && !authStrategy.getPurchasedPrintSubscriptionIntervals().isEmpty()) {
                        // create new Piano subscription
                        Subscription pianoSubscription = subscriptionStore.createPianoSubscriptionIfDoesNotExists();
                        // Each map supplies its start under "notValidBefore" and its end under
                        // "notValidAfter"; a missing key passes a null date on.
                        for (HashMap<String, Date> printSubscriptionInterval : authStrategy.getPurchasedPrintSubscriptionIntervals()) {
                            pianoSubscription.addSubscriptionInterval(printSubscriptionInterval.get("notValidBefore"), printSubscriptionInterval.get("notValidAfter"));
                        }
                    } else {
                        subscriptionStore.deleteAllSubscriptionIntervalsByType(SubscriptionType.PIANO);
                    }

                    // Mark user as logged in
                    setUserLoggedInStatus(true);
                }
            }
        });
    }

    private void runExternalAuthenticationStrategy(String username, String password) {
        // The configuration supplies the login service URL, so without it only a generic
        // connection alert is shown.
        ApplicationConfiguration appConfig = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
        if (appConfig == null) {
            logger.error("No device configuration in runExternalAuthenticationStrategy, we cannot proceed.");
            NetworkUtil.showUnknownConnectionAlert(ApplicationManager.getInstance().getCurrentActivity());
            return;
        } else {
            String loginServiceURL = appConfig.getLoginServiceURL();
            ExternalAuthenticationDataProvider dataProvider = new ExternalAuthenticationDataProvider(loginServiceURL, username, password);
            final ExternalAuthenticationStrategy authStrategy = new ExternalAuthenticationStrategy(dataProvider);
            // The username and password captured here are the ones stored on success, so a restore
            // stores the same values again.
            authStrategy.runWithCompletionHandler(error -> {
                if (error != null) {
                    logger.warn("External auth strategy result with error: ", error);
                    NetworkUtil.showUnknownConnectionAlert(ApplicationManager.getInstance().getCurrentActivity());
                } else {
                    ExternalAuthenticationStrategy.Result strategyResult = authStrategy.getAuthenticationResult();

                    if (strategyResult == ExternalAuthenticationStrategy.Result.INVALID_LOGIN) {
                        // User entered invalid login, logout and show alert
                        logoutUser();

                        // The user is logged out first. The server's message or redirect is
                        // preferred, and the default invalid-login alert appears only when the
                        // server sent neither.
                        if (!handleResponseMessageOrWebUrl(authStrategy)) {
                            AlertDialog defaultAlert = getDefaultInvalidLoginAlertDialog();
                            defaultAlert.show();
                        }

                    } else if (strategyResult == ExternalAuthenticationStrategy.Result.LOGIN_SUCCEDED) {

                        // ##########################################################################################
                        // Mark Purchased Publications based on response
                        // ##########################################################################################
                        if (authStrategy.getPurchasedPublicationIdentifiers() != null) {
                            // Identifiers with no matching publication are skipped, and
                            // publications that already have EXTERNAL_NON_CONSUMABLE are not
                            // written again.
                            for (String purchasedPublicationIdentifier : authStrategy.getPurchasedPublicationIdentifiers()) {
                                Publication matchingPublication = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(purchasedPublicationIdentifier);
                                if (matchingPublication != null && matchingPublication.getPurchaseTypeEnum() != PurchaseType.EXTERNAL_NON_CONSUMABLE) {
                                    matchingPublication.setPurchaseTypeEnum(PurchaseType.EXTERNAL_NON_CONSUMABLE);
                                    matchingPublication.update();
                                }
                            }
                        }

                        // ##########################################################################################
                        // Get Print Subscription Intervals and replace
                        // ##########################################################################################

                        // First, cleanup old print subscription intervals
                        SubscriptionStore subscriptionStore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
                        // Clears only PRINT intervals. Piano intervals are untouched, and when the
                        // list below is empty the print subscription remains with no intervals.
                        subscriptionStore.deleteAllSubscriptionIntervalsByType(SubscriptionType.PRINT);

                        // Then create new one if user has any active subscription(s).
                        if (authStrategy.getPurchasedPrintSubscriptionIntervals() != null && !authStrategy.getPurchasedPrintSubscriptionIntervals().isEmpty()) {
                            // create new print subscription
                            Subscription printSubscription = subscriptionStore.createPrintSubscriptionIfDoesNotExists();
                            // Uses the same key convention as the Piano path to build each
                            // interval.
                            for (HashMap<String, Date> printSubscriptionInterval : authStrategy.getPurchasedPrintSubscriptionIntervals()) {
                                printSubscription.addSubscriptionInterval(printSubscriptionInterval.get("notValidBefore"), printSubscriptionInterval.get("notValidAfter"));
                            }
                        }

                        // ##########################################################################################
                        // Check custom response message or redirect url
                        // ##########################################################################################
                        if (!mRestoring) {
                            // The server message is shown on interactive login only, not during a
                            // silent restore.
                            handleResponseMessageOrWebUrl(authStrategy);
                        }

                        // Store current user credentials in preferences
                        storeUserCredentials(username, password);

                        // Mark user as logged in
                        setUserLoggedInStatus(true);
                    } else if (strategyResult == ExternalAuthenticationStrategy.Result.UNDEFINED_CUSTOM_ACTION) {

                        // This result changes neither the login state nor the stored data; it only
                        // shows the server's message or opens its URL.
                        handleResponseMessageOrWebUrl(authStrategy);

                    }
                }
            });
        }
    }

    /**
     * Builds a chooser dialog. The positive button reopens the credential prompt, and the neutral
     * button opens the configuration's create-account URL through showWebPage, which ignores a
     * null or empty URL.
     */
    private AlertDialog getLoginRegisterAlertDialog() {
        Activity activity = ApplicationManager.getInstance().getCurrentActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.UserLoginView_Title);
        builder.setPositiveButton(R.string.UserLoginRegisterAlert_ExcistingAccountButton_Title, (dialog, which) -> {
            showLoginCredentialsPrompt();
        });
        builder.setNeutralButton(R.string.UserLoginRegisterAlert_NewAccountButton_Title, (dialog, which) -> {
            ApplicationConfiguration appConfig = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
            showWebPage(appConfig.getCreateAccountURL());
        });
        builder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, null);
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * The title is the configuration's non-empty login title, or else the application name, and is
     * left unset when both are empty. The dialog is only created here; the caller shows it and
     * then wires up the watchers.
     */
    private AlertDialog getLoginCredentialsPromptAlertDialog() {
        Activity activity = ApplicationManager.getInstance().getCurrentActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        ApplicationConfiguration appConfig = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
        String title = null;

        if (appConfig != null && appConfig.getLoginTitle() != null && appConfig.getLoginTitle().length() > 0) {
            title = appConfig.getLoginTitle();
        } else {
            title = ConfigurationStore.getApplicationName(activity);
        }

        if (title != null && title.length() > 0)
            builder.setTitle(title);

        LayoutInflater inflater = activity.getLayoutInflater();
        View promptView = inflater.inflate(R.layout.login_credential_promt_alert_layout, null);
        builder.setView(promptView);
        final EditText username = promptView.findViewById(R.id.login_credential_promt_alert_username);
        final EditText password = promptView.findViewById(R.id.login_credential_promt_alert_password);
        builder.setPositiveButton(R.string.UserLoginView_LoginButton_Title, (dialog, which) -> {
            // The field text is read at click time, so whatever is typed when the button is
            // pressed is what gets sent.
            runAuthenticationStrategy(username.getText().toString(), password.getText().toString());
        });
        // The keyboard is hidden through the username field's window token, and the password field
        // is used only if the username field is missing, before the dialog is dismissed.
        builder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, (dialog, which) -> {
            if (username != null) {
                InputMethodManager imm = (InputMethodManager) username.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
            } else if (password != null) {
                InputMethodManager imm = (InputMethodManager) password.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
            }

            dialog.dismiss();
        });

        // The create-account button is added only when the configuration has a non-empty URL,
        // which is captured once when the dialog is built.
        if (LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration() != null) {
            final String createAccountURL = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration().getCreateAccountURL();
            if (createAccountURL != null && createAccountURL.length() > 0) {
                builder.setNeutralButton(R.string.UserLoginRegisterAlert_NewAccountButton_Title, (dialog, which) -> showWebPage(createAccountURL));
            }
        }

        // Back presses and outside taps do not dismiss the dialog; only its buttons do.
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Example: "ann" and "" disable the button, and "ann" and "x" enable it. Both fields must be
     * non-empty.
     */
    private void updatePositiveButtonEnable(Button positiveButton, EditText username, EditText password) {
        if (username.getText().length() > 0 && password.getText().length() > 0) {
            positiveButton.setEnabled(true);
        } else {
            positiveButton.setEnabled(false);
        }
    }

    /**
     * Retry calls showLoginCredentialsPrompt, which for PIANO starts the Piano flow again instead
     * of showing the prompt.
     */
    private AlertDialog getDefaultInvalidLoginAlertDialog() {
        Activity activity = ApplicationManager.getInstance().getCurrentActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.UserLoginView_InvalidLoginAlert_Body);
        builder.setPositiveButton(R.string.Global_Alert_RetryButton_Title, (dialog, which) -> showLoginCredentialsPrompt());
        builder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, null);
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * For PIANO the title is the stored token's email, or an empty string when no token is stored;
     * for other strategies it is the username passed in. Only the positive button logs out.
     */
    private AlertDialog getConfirmLogoutAlertDialog(String username) {
        Activity activity = ApplicationManager.getInstance().getCurrentActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String titleText = username;

        if (getAuthenticationStrategyType() == AuthenticationStrategyType.PIANO) {
            PianoTokenStorage pianoTokenStorage = PianoTokenStorage.getInstance(activity);
            PianoTokenStorage.PianoToken pianoToken = pianoTokenStorage.getToken();
            titleText = (pianoToken != null) ? pianoToken.getEmail() : "";
        }

        builder.setTitle(titleText);
        builder.setPositiveButton(R.string.UserLoginView_LogoutButton_Title, (dialog, which) -> logoutUser());
        builder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, null);
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * A null or empty URL, or no current activity, makes this do nothing; otherwise the URL is
     * opened with an ACTION_VIEW intent.
     */
    private void showWebPage(String url) {
        if (url != null && url.length() > 0) {
            Activity activity = ApplicationManager.getInstance().getCurrentActivity();
            if (activity == null) {
                return;
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
        }
    }

    /**
     * Returns true whenever the server sent a message or a URL, even if no activity was there to
     * show it, and false only when both are null, which lets callers fall back to their own alert.
     */
    private boolean handleResponseMessageOrWebUrl(ExternalAuthenticationStrategy authStrategy) {
        String customResponseMessage = authStrategy.getCustomMessage();
        String redirectURL = authStrategy.getRedirectURL();
        String redirectURLAction = authStrategy.getRedirectURLAction();

        // Cases: a URL alone opens the page directly; a message alone gives an alert with OK; both
        // give that alert plus a neutral button that opens the URL.
        if (customResponseMessage != null || redirectURL != null) {
            if (customResponseMessage == null) {
                showWebPage(redirectURL);
            } else {
                Context context = ApplicationManager.getInstance().getCurrentActivity();
                // With no screen to show it on, the message is dropped, as a page is in showWebPage
                if (context == null) {
                    return true;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(ConfigurationStore.getApplicationName(context));
                builder.setMessage(customResponseMessage);
                builder.setPositiveButton(R.string.Global_Alert_OKButton_Title, null);

                if (redirectURL != null) {
                    // The neutral button's label is the server's action text when present,
                    // otherwise the shared View button title.
                    String title = (redirectURLAction != null) ? redirectURLAction : context.getString(R.string.Global_ViewButton_Title);
                    builder.setNeutralButton(title, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showWebPage(redirectURL);
                        }
                    });
                }
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            return true;
        }

        return false;
    }

    /**
     * Gets the app-private preferences file through the application context on each call, so it
     * needs no current activity.
     */
    protected SharedPreferences getPreferences() {
        return ApplicationManager.getInstance().getApplicationContext().
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
