/*
 * Event with no data; BillingStore posts it after each successful price update.
 */
package com.brisanor.android.lcmn.events;

public class PricesUpdatedEvent {

    public PricesUpdatedEvent() {
    }
}
