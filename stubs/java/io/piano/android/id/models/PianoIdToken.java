// Stand-in for the Piano ID SDK, which no package registry serves: only the members the app calls.
package io.piano.android.id.models;

/**
 * A signed-in user's token; the expiration is in epoch milliseconds.
 */
public class PianoIdToken {

    private final String accessToken;
    private final String refreshToken;
    private final String email;
    private final long expirationTimeMillis;

    public PianoIdToken(String accessToken, String refreshToken, String email, long expirationTimeMillis) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.email = email;
        this.expirationTimeMillis = expirationTimeMillis;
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
}
