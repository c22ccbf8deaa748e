/*
 * Converts the SDK's PianoIdToken into a plain PianoToken and stores its four parts as separate
 * entries of one private preferences file; getToken rebuilds a PianoToken from those entries.
 * getInstance returns a new wrapper on every call, but all wrappers open the same file, so they
 * all see the same stored token. Writes use commit, so each write is finished before saveToken or
 * clearToken returns.
 */
package com.brisanor.android.lcmn.managers.authentication;

import android.content.Context;
import android.content.SharedPreferences;

import io.piano.android.id.models.PianoIdToken;

/**
 * Keeps the signed-in user's token in preferences, which hold all of its state.
 */
public class PianoTokenStorage {

    private static final String PREFERENCES_NAME = "PianoTokenStorage";
    private static final String ACCESS_TOKEN_KEY = "accessToken";
    private static final String REFRESH_TOKEN_KEY = "refreshToken";
    private static final String EMAIL_KEY = "email";
    private static final String EXPIRATION_KEY = "expirationTimeMillis";

    private final SharedPreferences preferences;

    /**
     * Immutable copy of a token's parts; the expiry is in epoch milliseconds, the same unit as
     * System.currentTimeMillis.
     */
    public static class PianoToken {
        private final String accessToken;
        private final String refreshToken;
        private final String email;
        private final long expirationTimeMillis;

        public PianoToken(String accessToken, String refreshToken, String email, long expirationTimeMillis) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.email = email;
            this.expirationTimeMillis = expirationTimeMillis;
        }

        /**
         * Null for a null token.
         */
        public static PianoToken fromPianoIdToken(PianoIdToken token) {
            if (token == null) {
                return null;
            }
            // The fields are copied one by one, and the SDK object itself is not kept.
            return new PianoToken(token.getAccessToken(), token.getRefreshToken(), token.getEmail(), token.getExpirationTimeMillis());
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public String getEmail() {
            return email;
        }

        public long getExpirationTimeMillis() {
            return expirationTimeMillis;
        }

        public boolean isTokenExpired() {
            // An expiry equal to the current time already counts as expired.
            return System.currentTimeMillis() >= expirationTimeMillis;
        }
    }

    private PianoTokenStorage(Context applicationContext) {
        preferences = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static PianoTokenStorage getInstance(Context context) {
        // Every call builds a new instance, so callers should not rely on object identity between
        // two calls.
        return new PianoTokenStorage(context.getApplicationContext());
    }

    /**
     * Null when no token is stored.
     */
    public PianoToken getToken() {
        String accessToken = preferences.getString(ACCESS_TOKEN_KEY, null);
        // The access token alone decides whether a token exists. When it is present, the other
        // entries are read with defaults, so a missing expiry reads as 0 and the token counts as
        // expired.
        if (accessToken == null) {
            return null;
        }
        return new PianoToken(accessToken,
                preferences.getString(REFRESH_TOKEN_KEY, null),
                preferences.getString(EMAIL_KEY, null),
                preferences.getLong(EXPIRATION_KEY, 0));
    }

    /**
     * A null token clears the storage.
     */
    public void saveToken(PianoToken token) {
        if (token == null) {
            clearToken();
            return;
        }
        // commit writes synchronously, so a getToken right after saveToken returns reads the new
        // values.
        preferences.edit()
                .putString(ACCESS_TOKEN_KEY, token.getAccessToken())
                .putString(REFRESH_TOKEN_KEY, token.getRefreshToken())
                .putString(EMAIL_KEY, token.getEmail())
                .putLong(EXPIRATION_KEY, token.getExpirationTimeMillis())
                .commit();
    }

    public void clearToken() {
        // clear removes every entry in this preferences file, not only the four token keys.
        preferences.edit().clear().commit();
    }
}
