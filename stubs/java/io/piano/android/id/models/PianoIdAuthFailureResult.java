// Stand-in for the Piano ID SDK, which no package registry serves: only the members the app calls.
package io.piano.android.id.models;

public class PianoIdAuthFailureResult extends PianoIdAuthResult {

    private final Exception exception;

    public PianoIdAuthFailureResult(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
