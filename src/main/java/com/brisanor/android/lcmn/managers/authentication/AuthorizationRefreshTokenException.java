/*
 * Checked exception with a fixed message and no cause, so callers must declare or catch it.
 */
package com.brisanor.android.lcmn.managers.authentication;

/**
 * Refreshing an expired token failed.
 */
public class AuthorizationRefreshTokenException extends Exception {

    public AuthorizationRefreshTokenException() {
        super("Refreshing the token failed");
    }
}
