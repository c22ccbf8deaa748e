/*
 * Runs Piano authentication and turns the user's access list into subscription validity intervals.
 * runWithCompletionHandler asks the data provider for a token. Cancelled sign-in and failed
 * refresh become results without an error; otherwise processResponseWithResponseData fetches the
 * user's access list with the access token and publisher AID. processAccessList then matches
 * entries against the comma-separated resource IDs and stores date maps keyed by
 * NOT_VALID_BEFORE_KEY and NOT_VALID_AFTER_KEY. The result, error, token and interval list are
 * instance state written during a run, and callers read them through the getters once the handler
 * has fired.
 */
package com.brisanor.android.lcmn.managers.authentication;

import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.network.PianoIdUserAccessListNetworkRequest;
import com.brisanor.android.lcmn.stores.ConfigurationStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PianoAuthenticationStrategy extends AuthenticationStrategy {

    /**
     * UNDEFINED_CUSTOM_ACTION covers both a cancelled sign-in and a run with no token.
     */
    public enum Result {
        LOGIN_SUCCEED, INVALID_LOGIN, ERROR, REFRESH_TOKEN_FAILED, UNDEFINED_CUSTOM_ACTION,
    }

    private interface ProcessHandler {
        void onResult(final Result result);
    }

    private Result authenticationResult;
    /**
     * Set by processResponseWithResponseData and passed to the handler, so it stays null on
     * success.
     */
    private Error processError;

    /**
     * Keeps the token from an earlier run when the provider returns data that is not a PianoToken.
     */
    private PianoTokenStorage.PianoToken pianoIdAuthSuccessToken;

    public Result getAuthenticationResult() {
        return authenticationResult;
    }
    public PianoTokenStorage.PianoToken getPianoIdAuthSuccessToken() {
        return pianoIdAuthSuccessToken;
    }

    /**
     * Starts empty, becomes null when no access qualifies, and is recreated on the next non-empty
     * list, so callers must handle null.
     */
    private List<HashMap<String, Date>> purchasedSubscriptionIntervals = new ArrayList<>();
    public List<HashMap<String, Date>> getPurchasedPrintSubscriptionIntervals() {
        return purchasedSubscriptionIntervals;
    }

    private String publisherAID;
    private String resourceID;

    /**
     * publisherAID is sent with the access list request; resourceID is a comma-separated list of
     * accepted resource ids.
     */
    public PianoAuthenticationStrategy(AuthenticationDataProvider dataProvider, String publisherAID, String resourceID) {
        super(dataProvider);
        this.publisherAID = publisherAID;
        this.resourceID = resourceID;
    }

    @Override
    public void runWithCompletionHandler(CompletionHandler handler) {
        super.runWithCompletionHandler(handler);
        // Each run reports only its own error.
        processError = null;
        dataProvider.runWithCompletionHandler((error, currentAuthenticationData) -> {
            if (error != null) {
                // Cancellation and refresh failure complete with a null error, so callers can tell
                // them apart from success only through getAuthenticationResult.
                if (error instanceof AuthorizationCancelException) {
                    authenticationResult = Result.UNDEFINED_CUSTOM_ACTION;
                    handler.onComplete(null);
                } else if (error instanceof AuthorizationRefreshTokenException) {
                    authenticationResult = Result.REFRESH_TOKEN_FAILED;
                    handler.onComplete(null);
                } else {
                    authenticationResult = Result.ERROR;
                    handler.onComplete(error);
                }
            } else {
                if (currentAuthenticationData instanceof PianoTokenStorage.PianoToken) {
                    pianoIdAuthSuccessToken = (PianoTokenStorage.PianoToken) currentAuthenticationData;
                }
                // A null token yields UNDEFINED_CUSTOM_ACTION without any network request.
                processResponseWithResponseData(pianoIdAuthSuccessToken, result -> {
                    authenticationResult = result;
                    handler.onComplete(processError);
                });
            }
        });
    }

    protected void processResponseWithResponseData(PianoTokenStorage.PianoToken token, ProcessHandler processHandler) {
        // The configuration is read up front, and its interval flag is used only once the access
        // list arrives.
        ApplicationConfiguration conf = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
        if (token != null) {
            try {
                PianoIdUserAccessListNetworkRequest request;
                if (token.getAccessToken() != null) {
                    request = new PianoIdUserAccessListNetworkRequest(token.getAccessToken(), publisherAID);
                    request.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
                        @Override
                        public void onSuccess(Object result) {
                            // The result is cast without a check and is assumed to be a list of
                            // AccessDTO.
                            processAccessList((List<PianoIdUserAccessListNetworkRequest.AccessDTO>)result, resourceID, conf.getSubscriptionIntervalsEnabled());
                            processHandler.onResult(Result.LOGIN_SUCCEED);
                        }
                        @Override
                        public void onError(Exception error) {
                            processError = new Error("User access list network error");
                            processHandler.onResult(Result.ERROR);
                        }
                    });
                } else {
                    processError = new Error("Piano Token is null");
                    processHandler.onResult(Result.ERROR);
                }

            } catch (NullPointerException error) {
                processError = new Error("User packages some argument is null");
                processHandler.onResult(Result.ERROR);
            }
        } else {
            processHandler.onResult(Result.UNDEFINED_CUSTOM_ACTION);
        }
    }

    protected void processAccessList(List<PianoIdUserAccessListNetworkRequest.AccessDTO> accessList, String resourceID, boolean subscriptionIntervalsEnabled) {
        // A null or empty list drops every interval, including those kept from earlier runs.
        if ((accessList == null) || accessList.isEmpty()) {
            purchasedSubscriptionIntervals = null;
        } else {
            if (purchasedSubscriptionIntervals == null) {
                purchasedSubscriptionIntervals = new ArrayList<>();
            }
            // Example: "R1,R2" gives ["R1", "R2"], and matching is exact, so "R1, R2" would only
            // match "R1" and " R2".
            List<String> accessPrivileges = Arrays.asList(resourceID.split(","));
            if (subscriptionIntervalsEnabled) {
                // In this mode the granted flag is ignored, and each matching entry appends an
                // interval to any already stored.
                for (PianoIdUserAccessListNetworkRequest.AccessDTO access : accessList) {
                    if ((access.resource != null) && (access.resource.rid != null) && accessPrivileges.contains(access.resource.rid)) {
                        // Missing dates become open bounds; with no start and no expiry, the
                        // interval runs from Long.MIN_VALUE to Long.MAX_VALUE and is kept.
                        Date notValidBefore = (access.getStartDate() != null) ? access.getStartDate() : new Date(Long.MIN_VALUE);
                        Date notValidAfter = (access.getExpireDate() != null) ? access.getExpireDate() : new Date(Long.MAX_VALUE);
                        // Equal bounds give a zero-length interval, which is skipped.
                        if (notValidBefore.compareTo(notValidAfter) != 0) {
                            HashMap<String, Date> map = new HashMap<>();
                            map.put(NOT_VALID_BEFORE_KEY, notValidBefore);
                            map.put(NOT_VALID_AFTER_KEY, notValidAfter);
                            purchasedSubscriptionIntervals.add(map);
                        }
                    }
                }
            } else {
                boolean accessGranted = false;
                // A single unbounded interval is added only while the list is empty, so repeated
                // runs do not stack copies.
                if (purchasedSubscriptionIntervals.isEmpty()) {
                    for (PianoIdUserAccessListNetworkRequest.AccessDTO access : accessList) {
                        if (access.granted && (access.resource != null) && (access.resource.rid != null) && accessPrivileges.contains(access.resource.rid)) {
                            accessGranted = true;
                            break;
                        }
                    }
                    if (accessGranted) {
                        HashMap<String, Date> map = new HashMap<>();
                        map.put(NOT_VALID_BEFORE_KEY, new Date(Long.MIN_VALUE));
                        map.put(NOT_VALID_AFTER_KEY, new Date(Long.MAX_VALUE));
                        purchasedSubscriptionIntervals.add(map);
                    }
                }
                // A run with no granted matching access leaves null rather than an empty list.
                if (purchasedSubscriptionIntervals.isEmpty()) {
                    purchasedSubscriptionIntervals = null;
                }
            }
        }
    }
}
