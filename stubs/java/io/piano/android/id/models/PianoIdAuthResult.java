// Stand-in for the Piano ID SDK, which no package registry serves: only the members the app calls.
package io.piano.android.id.models;

/**
 * Outcome of a sign-in: PianoIdAuthSuccessResult or PianoIdAuthFailureResult.
 */
public abstract class PianoIdAuthResult {
}
