/*
 * Contract each store back end meets so that BillingStore can forward calls without knowing which
 * store it uses. BillingStore sets the persistence provider immediately after it creates the
 * implementation.
 */
package com.brisanor.android.lcmn.billing;

import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.Subscription;

import java.util.List;

/**
 * A store the BillingStore facade forwards to (Google Play or Samsung).
 */
public interface IBillingStoreImpl {

    BillingStorePersistenceProvider getPersistenceProvider();

    void setPersistenceProvider(BillingStorePersistenceProvider persistenceProvider);

    void launchPurchaseFlowForPublication(Publication publication, BillingStore.CompletionHandler completion);

    void launchPurchaseFlowForSubscription(Subscription subscription, BillingStore.CompletionHandler completion);

    /**
     * When called from BillingStore, completionHandler is its non-null wrapper, so an
     * implementation can call it without checking for null.
     */
    void updateProductPrices(List<String> productIdentifiers, BillingStore.ProductPricesType productPricesType,
                             BillingStore.CompletionHandler completionHandler);

    void restorePurchases(BillingStore.CompletionHandler completion);
}
