package com.brisanor.android.lcmn.managers.authentication;

/**
 * The user cancelled the sign-in.
 */
public class AuthorizationCancelException extends Exception {

    public AuthorizationCancelException() {
        super("Authorization cancelled");
    }
}
