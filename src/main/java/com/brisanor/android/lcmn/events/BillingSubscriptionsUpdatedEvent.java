/*
 * Event with no data; receiving it is the whole message that billing subscriptions changed.
 */
package com.brisanor.android.lcmn.events;

public class BillingSubscriptionsUpdatedEvent {

    public BillingSubscriptionsUpdatedEvent() {
    }
}
