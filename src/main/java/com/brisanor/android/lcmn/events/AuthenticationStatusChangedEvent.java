/*
 * Event that carries, in isUserLoggedIn, whether a user is signed in after the change.
 */
package com.brisanor.android.lcmn.events;

public class AuthenticationStatusChangedEvent {

    public final boolean isUserLoggedIn;

    public AuthenticationStatusChangedEvent(boolean isUserLoggedIn) {
        this.isUserLoggedIn = isUserLoggedIn;
    }
}
