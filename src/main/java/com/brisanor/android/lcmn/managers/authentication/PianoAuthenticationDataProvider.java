/*
 * Supplies a Piano ID token to the authentication strategy. A stored token is passed on as is, an
 * expired one is refreshed and saved, and when none is stored the Piano sign-in screen is
 * launched. The caller's handler is kept in pendingCompletion, and the refresh, stored-token and
 * sign-in paths each report to it and then clear it, so any later callback is ignored. initialize
 * must run with a ComponentActivity before sign-in can open, because the launcher it registers is
 * what signIn uses.
 */
package com.brisanor.android.lcmn.managers.authentication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;

import com.brisanor.android.cmn.managers.ApplicationManager;

import io.piano.android.id.PianoId;
import io.piano.android.id.PianoIdAuthResultContract;
import io.piano.android.id.PianoIdClient;
import io.piano.android.id.models.PianoIdAuthFailureResult;
import io.piano.android.id.models.PianoIdAuthResult;
import io.piano.android.id.models.PianoIdAuthSuccessResult;
import io.piano.android.id.models.PianoIdToken;

import java.lang.reflect.Field;

import kotlin.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PianoAuthenticationDataProvider implements AuthenticationDataProvider {

    private static final Logger logger = LoggerFactory.getLogger(PianoAuthenticationDataProvider.class);

    /**
     * Holds the handler of the current run; a new run overwrites it, so only the latest caller
     * receives a result.
     */
    private CompletionHandler pendingCompletion;
    /**
     * Stays null until initialize; while null, signIn posts a task that launches nothing.
     */
    private ActivityResultLauncher<PianoIdClient.SignInContext> pianoIdLauncher;

    public void initialize(ComponentActivity activity) {
        // AndroidX requires this registration before the activity is started; each sign-in result
        // is delivered to handlePianoIdResult.
        pianoIdLauncher = activity.registerForActivityResult(
                new PianoIdAuthResultContract(),
                this::handlePianoIdResult
        );
    }

    @Override
    public void runWithCompletionHandler(CompletionHandler handler) {
        // Stored before any path runs, so a result that arrives synchronously still finds the
        // handler.
        pendingCompletion = handler;
        PianoTokenStorage.PianoToken token = PianoTokenStorage.getInstance(ApplicationManager.getInstance().getApplicationContext()).getToken();
        if (token != null) {
            if (token.isTokenExpired()) {
                refreshToken(token);
            } else {
                handlePianoTokenResult(token);
            }
        } else {
            signIn();
        }
    }

    private void signIn() {
        // Launching is posted to the main looper, so runWithCompletionHandler can be called from
        // any thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (pianoIdLauncher != null) {
                // Requests the login widget with sign-up turned off.
                pianoIdLauncher.launch(PianoId.getInstance().signIn().disableSignUp().widget("login"));
            }
        });
    }

    private void refreshToken(PianoTokenStorage.PianoToken token) {
        // The callback returns Unit.INSTANCE because it implements a Kotlin function type.
        PianoId.getInstance().refreshToken(token.getRefreshToken(), result -> {
            PianoIdToken t = null;
            try {
                // The refreshed token is read from the Kotlin Result's "value" field
                Field field = result.getClass().getDeclaredField("value");
                field.setAccessible(true);
                Object obj = field.get(result);
                // A failed Kotlin Result stores a failure object in the same field, so t stays
                // null and the refresh-error path runs.
                if (obj instanceof PianoIdToken) {
                    t = (PianoIdToken) obj;
                }
            } catch (Exception e) {
               // Any reflection failure is reported as a refresh failure, which the strategy turns
               // into REFRESH_TOKEN_FAILED.
               handlePianoRefreshTokenError(new AuthorizationRefreshTokenException());
               return Unit.INSTANCE;
            }
            if (t != null) {
                Context context = ApplicationManager.getInstance().getApplicationContext();
                PianoTokenStorage.PianoToken refreshedToken = PianoTokenStorage.PianoToken.fromPianoIdToken(t);
                // Saving replaces the stored token, so the next run sees the new expiry and skips
                // the refresh.
                PianoTokenStorage.getInstance(context).saveToken(refreshedToken);
                handlePianoTokenResult(refreshedToken);
            } else {
                handlePianoRefreshTokenError(new AuthorizationRefreshTokenException());
            }


            return Unit.INSTANCE;
        });
    }


    /**
     * Reports at most once per run, then clears the handler so that duplicate callbacks are
     * dropped.
     */
    private void handlePianoRefreshTokenError(Exception e) {
        if (pendingCompletion != null) {
            pendingCompletion.onComplete(e, null);
            pendingCompletion = null;
        }
    }

    private void handlePianoTokenResult(PianoTokenStorage.PianoToken token) {
        if (pendingCompletion != null) {
            pendingCompletion.onComplete(null, token);
            pendingCompletion = null;
        }
    }

    private void handlePianoIdResult(PianoIdAuthResult result) {
        if (pendingCompletion == null) {
            return;
        }
        // A null result is reported as a cancellation, which the strategy maps to
        // UNDEFINED_CUSTOM_ACTION.
        if (result == null) {
            pendingCompletion.onComplete(new AuthorizationCancelException(), null);
        } else if (result instanceof PianoIdAuthSuccessResult) {
            PianoIdToken token = ((PianoIdAuthSuccessResult) result).getToken();
            PianoTokenStorage.PianoToken t = PianoTokenStorage.PianoToken.fromPianoIdToken(token);
            if (t == null) {
                pendingCompletion.onComplete(new Exception("Failed to parse Piano token"), null);
                return;
            }
            pendingCompletion.onComplete(null, t);

        } else if (result instanceof PianoIdAuthFailureResult) {
            // Piano's own exception is passed through, and the strategy maps it to ERROR.
            pendingCompletion.onComplete(((PianoIdAuthFailureResult) result).getException(), null);
        }
        // A result of any other type clears the handler without calling it.
        pendingCompletion = null;
    }
}
