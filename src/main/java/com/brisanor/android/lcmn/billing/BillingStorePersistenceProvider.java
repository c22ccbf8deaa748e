package com.brisanor.android.lcmn.billing;

import com.brisanor.android.lcmn.billing.util.PurchaseInfo;

/**
 * Keeps the purchases a store reports.
 */
public interface BillingStorePersistenceProvider {

    void recordPurchase(PurchaseInfo purchaseInfo);
}
