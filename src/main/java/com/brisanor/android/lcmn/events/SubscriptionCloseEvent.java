/*
 * Event with no data; receiving it is the whole message that the subscription screen should close.
 */
package com.brisanor.android.lcmn.events;

public class SubscriptionCloseEvent {

    public SubscriptionCloseEvent() {
    }
}
