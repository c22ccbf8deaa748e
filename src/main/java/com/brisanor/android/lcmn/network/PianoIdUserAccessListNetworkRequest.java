/*
 * Builds a GET address from a configured base address plus the URL-encoded access token and
 * publisher id, reads the response as a JSON array, and turns each element into an AccessDTO. Each
 * AccessDTO holds an optional resource id, a granted flag, and optional start and expiry times in
 * epoch milliseconds. performRequest drives the whole path: address, connection, read, parse, and
 * then disconnect whether parsing succeeds or throws. The token and id are fixed at construction,
 * and parsing is static and keeps no state between calls.
 */
package com.brisanor.android.lcmn.network;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.NetworkRequest;
import com.brisanor.android.lcmn.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches the user's access list (resource, granted, start and expiry) from the address in the
 * string resource piano_access_list_url. Completes with a List of AccessDTO.
 */
public class PianoIdUserAccessListNetworkRequest extends NetworkRequest {

    /**
     * Holds only the resource id; rid stays null when the JSON value is missing or null.
     */
    public static class ResourceDTO {
        public String rid;
    }

    public static class AccessDTO {
        public ResourceDTO resource;
        public boolean granted;
        /** Epoch milliseconds, null when the access has no start. */
        public Long startDate;
        /** Epoch milliseconds, null when the access does not expire. */
        public Long expireDate;

        public Date getStartDate() {
            // Wraps the stored milliseconds in a new Date on each call, so changing the returned
            // Date leaves startDate untouched.
            return (startDate != null) ? new Date(startDate) : null;
        }

        public Date getExpireDate() {
            return (expireDate != null) ? new Date(expireDate) : null;
        }
    }

    private final String accessToken;
    private final String publisherAID;

    public PianoIdUserAccessListNetworkRequest(String accessToken, String publisherAID) {
        this.accessToken = accessToken;
        this.publisherAID = publisherAID;
    }

    @Override
    protected Object performRequest() throws Exception {
        // The base address is read from the string resource when the request runs, not when it is
        // built.
        String baseURL = ApplicationManager.getInstance().getApplicationContext().getString(R.string.piano_access_list_url);
        // Both values go through form encoding, so a token "a b&c" is sent as "a+b%26c" and cannot
        // split the query. Both must be non-null, because URLEncoder.encode does not accept null.
        String url = baseURL + "?access_token=" + URLEncoder.encode(accessToken, "UTF-8")
                + "&aid=" + URLEncoder.encode(publisherAID, "UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The body must be a top-level JSON array; an object or malformed text makes the
            // JSONArray constructor throw, and the request fails after the finally block
            // disconnects.
            return parseAccessList(new JSONArray(readResponse(connection)));
        } finally {
            connection.disconnect();
        }
    }

    private static List<AccessDTO> parseAccessList(JSONArray array) throws Exception {
        List<AccessDTO> accessList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            AccessDTO access = new AccessDTO();
            // optJSONObject gives null when "resource" is missing or is not an object, so
            // access.resource then stays null.
            JSONObject resource = json.optJSONObject("resource");
            if (resource != null) {
                access.resource = new ResourceDTO();
                access.resource.rid = resource.isNull("rid") ? null : resource.getString("rid");
            }
            // optBoolean yields false when "granted" is absent, so a missing flag counts as not
            // granted.
            access.granted = json.optBoolean("granted");
            // isNull is true both for a missing key and for JSON null, so either leaves the date
            // null; a non-numeric value makes getLong throw and fails the whole list.
            access.startDate = json.isNull("startDate") ? null : json.getLong("startDate");
            access.expireDate = json.isNull("expireDate") ? null : json.getLong("expireDate");
            accessList.add(access);
        }
        return accessList;
    }
}
