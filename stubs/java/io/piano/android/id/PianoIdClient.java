// Stand-in for the Piano ID SDK, which no package registry serves: only the members the app calls.
package io.piano.android.id;

import io.piano.android.id.models.PianoIdToken;

import java.lang.reflect.Method;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * There is no identity server here: sign-out does nothing and a token refresh always fails.
 */
public class PianoIdClient {

    /**
     * What the sign-in screen is asked to show.
     */
    public static class SignInContext {

        public SignInContext disableSignUp() {
            return this;
        }

        public SignInContext widget(String widget) {
            return this;
        }
    }

    PianoIdClient() {
    }

    public SignInContext signIn() {
        return new SignInContext();
    }

    public void signOut(String accessToken) {
    }

    /**
     * Calls back at once with a failed Result, boxed as Kotlin passes it to a Java callback.
     */
    @SuppressWarnings("unchecked")
    public void refreshToken(String refreshToken, Function1<Result<PianoIdToken>, Unit> callback) {
        Result<PianoIdToken> result;
        try {
            Method box = Result.class.getMethod("box-impl", Object.class);
            result = (Result<PianoIdToken>) box.invoke(null, ResultKt.createFailure(new Exception("Token refresh is not available")));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        callback.invoke(result);
    }
}
