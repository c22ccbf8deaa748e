// Stand-in for the Piano ID SDK, which no package registry serves: only the members the app calls.
package io.piano.android.id;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import io.piano.android.id.models.PianoIdAuthResult;

/**
 * The sign-in screen is not part of this stand-in: it comes back at once without a result, which
 * the app takes as a cancelled sign-in.
 */
public class PianoIdAuthResultContract extends ActivityResultContract<PianoIdClient.SignInContext, PianoIdAuthResult> {

    @Override
    public Intent createIntent(Context context, PianoIdClient.SignInContext input) {
        return new Intent();
    }

    @Override
    public SynchronousResult<PianoIdAuthResult> getSynchronousResult(Context context, PianoIdClient.SignInContext input) {
        return new SynchronousResult<>(null);
    }

    @Override
    public PianoIdAuthResult parseResult(int resultCode, Intent intent) {
        return null;
    }
}
