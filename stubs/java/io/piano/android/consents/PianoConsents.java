// Stand-in for the consents SDK, which no package registry serves: only the member the app calls.
package io.piano.android.consents;

import android.content.Context;

public class PianoConsents {

    private PianoConsents() {
    }

    public static PianoConsents init(Context context) {
        return new PianoConsents();
    }
}
