package com.brisanor.android.lcmn.managers.authentication;

/**
 * Base of the login strategies: a strategy runs its data provider and turns the provider's answer
 * into its own result. Subclasses override runWithCompletionHandler, call super first and then run
 * the provider.
 */
public class AuthenticationStrategy {

    public interface CompletionHandler {
        /**
         * Called once per run, with null when the answer was processed (the subclass then holds
         * the result) or with the error that stopped the run.
         */
        void onComplete(Throwable error);
    }

    /** Keys of the bounds in each purchased subscription interval map */
    public static final String NOT_VALID_BEFORE_KEY = "notValidBefore";
    public static final String NOT_VALID_AFTER_KEY = "notValidAfter";

    protected AuthenticationDataProvider dataProvider;
    protected CompletionHandler completionHandler;

    public AuthenticationStrategy(AuthenticationDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    /**
     * Keeps the handler of the current run in completionHandler.
     */
    public void runWithCompletionHandler(CompletionHandler handler) {
        completionHandler = handler;
    }
}
