// Stand-in for the Piano ID SDK, which no package registry serves: only the members the app calls.
package io.piano.android.id.models;

public class PianoIdAuthSuccessResult extends PianoIdAuthResult {

    private final PianoIdToken token;

    public PianoIdAuthSuccessResult(PianoIdToken token) {
        this.token = token;
    }

    public PianoIdToken getToken() {
        return token;
    }
}
