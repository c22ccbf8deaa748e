/*
 * Event with no data; receiving it is the whole message that purchases were restored.
 */
package com.brisanor.android.lcmn.events;

public class BillingPurchasesRestoredEvent {

    public BillingPurchasesRestoredEvent() {
    }
}
