/*
 * Picks one store implementation at construction, gives it a PurchasesPersistenceProvider built on
 * the application context, and forwards purchase, price and restore calls to it. Purchase-flow and
 * restore handlers reach the store unchanged. updateProductPrices is the one call that is altered
 * on the way: its wrapper posts PricesUpdatedEvent on the default EventBus before each success
 * reaches the caller, and it passes a failure on without posting.
 */
package com.brisanor.android.lcmn.billing;

import android.content.Context;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.events.PricesUpdatedEvent;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.Subscription;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Facade over the store named by the string resource billing_store: "samsung" selects the Samsung
 * store, anything else Google Play. Purchases the store reports are kept by a
 * PurchasesPersistenceProvider.
 */
public class BillingStore extends AbstractEntity {

    /**
     * Callback the store implementations report to; subclasses must supply onSuccess() and
     * onFailure(), while overriding the counting overload is optional.
     */
    public static abstract class CompletionHandler {
        public abstract void onSuccess();

        public abstract void onFailure();

        /**
         * Called by stores that report how many products they updated; defaults to onSuccess().
         */
        public void onSuccess(int updatedCount) {
            onSuccess();
        }
    }

    /**
     * Tells updateProductPrices which kind of product the identifiers name; the value goes to the
     * store implementation unchanged.
     */
    public enum ProductPricesType {
        PUBS, SUBS
    }

    /**
     * Set once in the constructor and never replaced, so one BillingStore always talks to the same
     * store.
     */
    private final IBillingStoreImpl mStoreImpl;

    public BillingStore(IAbstractEntityProvider provider) {
        super(provider);
        // The application context, not anything from the entity provider, is used both for the
        // resource lookup and for the persistence provider.
        Context context = ApplicationManager.getInstance().getApplicationContext();
        // The comparison is exact, so a value such as "Samsung" or " samsung" also selects Google
        // Play.
        if ("samsung".equals(context.getString(R.string.billing_store))) {
            mStoreImpl = new SamsungBillingStoreImpl();
        } else {
            mStoreImpl = new GooglePlayBillingStoreImpl();
        }
        // This must follow the choice of store, because the provider is set on whichever
        // implementation was just created.
        mStoreImpl.setPersistenceProvider(new PurchasesPersistenceProvider(context));
    }

    public void launchPurchaseFlowForPublication(Publication publication, CompletionHandler completion) {
        mStoreImpl.launchPurchaseFlowForPublication(publication, completion);
    }

    public void launchPurchaseFlowForSubscription(Subscription subscription, CompletionHandler completion) {
        mStoreImpl.launchPurchaseFlowForSubscription(subscription, completion);
    }

    /**
     * After a successful update posts PricesUpdatedEvent, then calls the given handler (which may be
     * null).
     */
    public void updateProductPrices(List<String> productIdentifiers, ProductPricesType productPricesType,
                                    final CompletionHandler completionHandler) {
        // The store always gets this wrapper rather than the caller's handler, so the event is
        // posted even when the caller passes null.
        mStoreImpl.updateProductPrices(productIdentifiers, productPricesType, new CompletionHandler() {
            @Override
            public void onSuccess() {
                EventBus.getDefault().post(new PricesUpdatedEvent());
                if (completionHandler != null) {
                    completionHandler.onSuccess();
                }
            }

            @Override
            public void onSuccess(int updatedCount) {
                // The event is posted whichever success overload the store calls, and the count
                // reaches the caller unchanged.
                EventBus.getDefault().post(new PricesUpdatedEvent());
                if (completionHandler != null) {
                    completionHandler.onSuccess(updatedCount);
                }
            }

            @Override
            public void onFailure() {
                // A failure posts no event, so listeners hear only of successful updates.
                if (completionHandler != null) {
                    completionHandler.onFailure();
                }
            }
        });
    }

    public void restorePurchases(CompletionHandler completion) {
        mStoreImpl.restorePurchases(completion);
    }
}
