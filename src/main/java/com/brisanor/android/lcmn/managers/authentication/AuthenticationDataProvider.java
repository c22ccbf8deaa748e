package com.brisanor.android.lcmn.managers.authentication;

/**
 * Fetches what a login strategy needs (a server answer, a token).
 */
public interface AuthenticationDataProvider {

    interface CompletionHandler {
        /**
         * Called with (null, data) on success or (error, null) on failure.
         */
        void onComplete(Exception error, Object data);
    }

    void runWithCompletionHandler(CompletionHandler handler);
}
