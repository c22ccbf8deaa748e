/*
 * Adapts a form-encoded login POST, run as a NetworkRequest, to the (error, data) callback of
 * AuthenticationDataProvider. runWithCompletionHandler starts the inner request, and the request's
 * success or error is mapped onto a single onComplete call. performRequest builds the body from
 * the stored credentials, sends it, reads the answer and returns it parsed as a JSONObject.
 */
package com.brisanor.android.lcmn.managers.authentication;

import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.cmn.network.NetworkRequest;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Posts the user's credentials to the publisher's login service and completes with the service's
 * JSON answer (a refused login answers 401 with a body that is read too).
 */
public class ExternalAuthenticationDataProvider implements AuthenticationDataProvider {

    /**
     * Fixed at construction, so every run posts the same credentials to the same URL.
     */
    private final String loginServiceURL;
    private final String username;
    private final String password;

    public ExternalAuthenticationDataProvider(String loginServiceURL, String username, String password) {
        this.loginServiceURL = loginServiceURL;
        this.username = username;
        this.password = password;
    }

    @Override
    public void runWithCompletionHandler(CompletionHandler handler) {
        new LoginNetworkRequest().runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
            @Override
            public void onSuccess(Object result) {
                // The request's result is passed on with a null error, matching the (null, data)
                // success convention.
                handler.onComplete(null, result);
            }

            @Override
            public void onError(Exception e) {
                // A request error is passed on with null data, matching the (error, null) failure
                // convention.
                handler.onComplete(e, null);
            }
        });
    }

    private class LoginNetworkRequest extends NetworkRequest {

        @Override
        protected Object performRequest() throws Exception {
            // URL-encoding stops characters such as & or = in a credential from splitting the form
            // fields; for example, "a&b" is sent as "a%26b".
            String body = "username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8");

            HttpURLConnection connection = (HttpURLConnection) new URL(loginServiceURL).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }

                String response;
                // A 401 body is read from the error stream because
                // HttpURLConnection.getInputStream throws for error status codes; every other code
                // goes to readResponse.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    response = readStream(connection.getErrorStream());
                } else {
                    response = readResponse(connection);
                }
                // A body that is not a JSON object makes this constructor throw JSONException out
                // of performRequest.
                return new JSONObject(response);
            } finally {
                // Runs even when writing, reading or parsing throws, so the connection is released
                // on every path.
                connection.disconnect();
            }
        }
    }
}
