/*
 * Event whose success flag tells whether the billing store's initialisation succeeded.
 */
package com.brisanor.android.lcmn.events;

public class BillingStoreFinishedInitialisatoinEvent {

    public final boolean success;

    public BillingStoreFinishedInitialisatoinEvent(boolean success) {
        this.success = success;
    }
}
