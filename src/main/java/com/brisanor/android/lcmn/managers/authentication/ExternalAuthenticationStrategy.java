/*
 * Runs its data provider, and when the provider answers, fills this object's fields from the JSON
 * through processResponse before reporting null to the stored handler. The getters are therefore
 * meant to be read after that callback. A provider error is passed on unchanged. If the data is
 * not a JSONObject, or a field has the wrong shape, that exception is reported instead of null.
 */
package com.brisanor.android.lcmn.managers.authentication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the login service's answer: the result, the purchased publications, the print
 * subscription intervals and an optional custom message or redirect URL.
 */
public class ExternalAuthenticationStrategy extends AuthenticationStrategy {

    public enum Result {
        INVALID_LOGIN, LOGIN_SUCCEDED, UNDEFINED_CUSTOM_ACTION
    }

    /**
     * Set only by processResponse; it stays null until the first answer is processed.
     */
    private Result authenticationResult;
    private List<String> purchasedPublicationIdentifiers;
    private List<HashMap<String, Date>> purchasedPrintSubscriptionIntervals;
    private String customMessage;
    private String redirectURL;
    private String redirectURLAction;

    public ExternalAuthenticationStrategy(AuthenticationDataProvider dataProvider) {
        super(dataProvider);
    }

    public Result getAuthenticationResult() {
        return authenticationResult;
    }

    /**
     * Null when the answer lists none.
     */
    public List<String> getPurchasedPublicationIdentifiers() {
        return purchasedPublicationIdentifiers;
    }

    /**
     * Null when the answer lists none; each map holds the bounds under NOT_VALID_BEFORE_KEY and
     * NOT_VALID_AFTER_KEY.
     */
    public List<HashMap<String, Date>> getPurchasedPrintSubscriptionIntervals() {
        return purchasedPrintSubscriptionIntervals;
    }

    public String getCustomMessage() {
        return customMessage;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    public String getRedirectURLAction() {
        return redirectURLAction;
    }

    @Override
    public void runWithCompletionHandler(CompletionHandler handler) {
        super.runWithCompletionHandler(handler);
        // The callback reports to the completionHandler field, which is why
        // super.runWithCompletionHandler must run first.
        dataProvider.runWithCompletionHandler((error, data) -> {
            if (error != null) {
                completionHandler.onComplete(error);
                return;
            }
            try {
                // Catching ClassCastException means provider data of the wrong type is reported
                // through the handler instead of escaping the callback.
                processResponse((JSONObject) data);
                completionHandler.onComplete(null);
            } catch (JSONException | ClassCastException e) {
                completionHandler.onComplete(e);
            }
        });
    }

    /**
     * A "result" that is missing or not one of Result's names gives UNDEFINED_CUSTOM_ACTION.
     */
    protected void processResponse(JSONObject response) throws JSONException {
        // Matching is case-sensitive: "LOGIN_SUCCEDED" gives LOGIN_SUCCEDED, while
        // "login_succeded" leaves UNDEFINED_CUSTOM_ACTION.
        authenticationResult = Result.UNDEFINED_CUSTOM_ACTION;
        String result = optString(response, "result");
        for (Result value : Result.values()) {
            if (value.name().equals(result)) {
                authenticationResult = value;
            }
        }

        // The field is reset before parsing, so an answer without the array yields null rather
        // than the previous run's list; an empty array yields an empty list.
        purchasedPublicationIdentifiers = null;
        JSONArray publications = response.optJSONArray("purchasedPublications");
        if (publications != null) {
            purchasedPublicationIdentifiers = new ArrayList<>();
            for (int i = 0; i < publications.length(); i++) {
                purchasedPublicationIdentifiers.add(publications.getString(i));
            }
        }

        purchasedPrintSubscriptionIntervals = null;
        JSONArray intervals = response.optJSONArray("printSubscriptionIntervals");
        if (intervals != null) {
            purchasedPrintSubscriptionIntervals = new ArrayList<>();
            for (int i = 0; i < intervals.length(); i++) {
                JSONObject interval = intervals.getJSONObject(i);
                HashMap<String, Date> map = new HashMap<>();
                // Both bounds are epoch milliseconds; for example, 86400000 becomes the start of 2
                // January 1970 UTC. A missing or non-numeric bound throws JSONException, and the
                // run then reports that exception.
                map.put(NOT_VALID_BEFORE_KEY, new Date(interval.getLong(NOT_VALID_BEFORE_KEY)));
                map.put(NOT_VALID_AFTER_KEY, new Date(interval.getLong(NOT_VALID_AFTER_KEY)));
                purchasedPrintSubscriptionIntervals.add(map);
            }
        }

        // A key that is missing and a key set to JSON null both give null here.
        customMessage = optString(response, "customMessage");
        redirectURL = optString(response, "redirectURL");
        redirectURLAction = optString(response, "redirectURLAction");
    }

    private static String optString(JSONObject json, String key) throws JSONException {
        // isNull is true for a missing key and for JSON null, so getString only sees present
        // values, and it coerces them; for example, 42 becomes "42".
        return json.isNull(key) ? null : json.getString(key);
    }
}
