// Stand-in for the Piano ID SDK, which no package registry serves: only the members the app calls.
package io.piano.android.id;

import android.content.Context;

import io.piano.android.consents.PianoConsents;

/**
 * Entry point: one client for the whole process.
 */
public class PianoId {

    private static final PianoIdClient client = new PianoIdClient();

    private PianoId() {
    }

    public static PianoIdClient init(Context context, String endpoint, String aid, PianoConsents consents) {
        return client;
    }

    public static PianoIdClient getInstance() {
        return client;
    }
}
