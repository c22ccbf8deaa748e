/*
 * Connects to the Google Play Billing client and maps its products and purchases onto local
 * Publication, Subscription and Price records. Purchase flows query product details, launch the
 * billing UI on the main thread, and park the caller's completion handler by product id.
 * onPurchasesUpdated later resolves that handler via handlePurchase. Restoring chains two
 * asynchronous queries, in-app purchases then subscriptions, before posting
 * BillingPurchasesRestoredEvent. Every public entry point fails immediately while
 * initialisedSuccessfully is false, and the client reports purchases back through this object as
 * its listener.
 */
package com.brisanor.android.lcmn.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.billing.util.PurchaseInfo;
import com.brisanor.android.lcmn.events.BillingPurchasesRestoredEvent;
import com.brisanor.android.lcmn.events.BillingStoreFinishedInitialisatoinEvent;
import com.brisanor.android.lcmn.events.BillingSubscriptionsUpdatedEvent;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Price;
import com.brisanor.android.lcmn.models.database.PriceDao;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GooglePlayBillingStoreImpl implements IBillingStoreImpl, PurchasesUpdatedListener {
    /**
     * Written by the connection callbacks: true only after a setup result of OK, false after a
     * failed setup or a disconnect. Public operations read it to decide whether to fail at once.
     */
    private boolean initialisedSuccessfully = false; // @todo: we need a solution if the billing client failed to init due to some connection problems e.g.
    /**
     * One handler per product id: starting a second flow for the same id overwrites the first
     * handler, and the overwritten one is never called. Entries are removed when resolved or when
     * onPurchasesUpdated fails them all.
     */
    private HashMap<String /*productId*/, BillingStore.CompletionHandler> pendingPurchaseCompletions = new HashMap<>();
    /**
     * Must be set before any purchase reaches the PURCHASED state, because both processPurchased
     * methods call recordPurchase on it without a null check.
     */
    private BillingStorePersistenceProvider persistenceProvider;

    private final Logger logger = LoggerFactory.getLogger(GooglePlayBillingStoreImpl.class);

    private BillingClient billingClient;
    /**
     * The acknowledge result is ignored, so a failed acknowledgement leaves no trace here.
     */
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        }
    };

    /**
     * Package-private, so instances are built inside this package. Pending purchases are enabled
     * for one-time products only, which is why handlePublicationPurchase has a PENDING branch that
     * marks publications.
     */
    GooglePlayBillingStoreImpl(){
        billingClient = BillingClient.newBuilder(ApplicationManager.getInstance().getApplicationContext())
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this).build();

        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    initialisedSuccessfully = true;
                }
                else {
                    logger.error("Problem setting up in-app billing:", billingResult);
                    initialisedSuccessfully = false;
                }
                // Posted for both outcomes, carrying the flag so listeners can tell success from
                // failure.
                EventBus.getDefault().post(new BillingStoreFinishedInitialisatoinEvent( initialisedSuccessfully));
            }

            @Override
            public void onBillingServiceDisconnected() {
                logger.warn("Billing service disconnected");
                //@todo what to do here?
                initialisedSuccessfully = false;
            }
        });
    }

    @Override
    public BillingStorePersistenceProvider getPersistenceProvider() {
        return persistenceProvider;
    }

    @Override
    public void setPersistenceProvider(BillingStorePersistenceProvider persistenceProvider) {
        this.persistenceProvider = persistenceProvider;
    }

    /**
     * Looks up details for one product id, then launches the purchase UI. SUBS maps to a
     * subscription query, and any other price type, PUBS included, maps to INAPP. On success the
     * completion is not called here; it waits in pendingPurchaseCompletions until
     * onPurchasesUpdated reports the outcome. Every failure before launch calls onFailure
     * directly.
     */
    private void launchPurchaseFlowForProduct(String productId, BillingStore.ProductPricesType priceType, final BillingStore.CompletionHandler completion) {
        // Initialize a list to hold update products.
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        QueryProductDetailsParams.Product.Builder product = QueryProductDetailsParams.Product.newBuilder();

        // Set the product id
        product.setProductId(productId);

        // Set the product type
        if (priceType == BillingStore.ProductPricesType.SUBS) {
            product.setProductType(BillingClient.ProductType.SUBS);
        } else {
            product.setProductType(BillingClient.ProductType.INAPP);
        }
        productList.add(product.build());

        QueryProductDetailsParams.Builder queryProductParams = QueryProductDetailsParams.newBuilder();
        queryProductParams.setProductList(productList);

        // Query existing product details
        billingClient.queryProductDetailsAsync(queryProductParams.build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                int billingResponseCode = billingResult.getResponseCode();
                List<ProductDetails> updatedProductDetailsList = queryProductDetailsResult.getProductDetailsList();

                // Only the first returned detail is used; a non-OK code or an empty list fails at
                // once.
                if (billingResponseCode == BillingClient.BillingResponseCode.OK && updatedProductDetailsList.size() > 0) {
                    ProductDetails productDetails = updatedProductDetailsList.get(0);

                    // Set the parameters for the product details object
                    BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                    // Subscriptions need an offer token in the flow params, while in-app products
                    // need none.
                    if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                        // Get the first available offer for the subscription
                        List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
                        if (offerDetails == null || offerDetails.isEmpty()) {
                            // Handle the case where no offers are available
                            logger.error("No subscription offers available for product", productId);
                            completion.onFailure();
                            return;
                        }

                        // Use the first available offer
                        String offerToken = offerDetails.get(0).getOfferToken();
                        productDetailsParamsBuilder.setOfferToken(offerToken);
                    }

                    BillingFlowParams.ProductDetailsParams productDetailsParams =
                            productDetailsParamsBuilder.setProductDetails(productDetails).build();

                    ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    productDetailsParamsList.add(productDetailsParams);

                    // Build the main BillingFlowParams with the product list
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

                    // The billing flow is launched on the main thread with the current activity.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // The activity is read when the posted task runs, not when the details
                        // arrived.
                        Activity activity = ApplicationManager.getInstance().getCurrentActivity();

                        billingClient.launchBillingFlow(activity, billingFlowParams);
                    });
                    // The put runs in this callback, while the billing UI runs later on the main
                    // thread. The handler is therefore in the map before any purchase result for
                    // this id can arrive.
                    pendingPurchaseCompletions.put(productId, completion);
                } else {
                    logger.error("Getting Product details for in-app purchase flow failed", billingResult, productId);
                    completion.onFailure();
                }
            }
        });

    }

    @Override
    public void launchPurchaseFlowForPublication(Publication publication, final BillingStore.CompletionHandler completion) {
        // Checks the connection first, so no query is sent while setup has failed or the service
        // has disconnected.
        if (initialisedSuccessfully == false) {
            completion.onFailure();
            return;
        }

        launchPurchaseFlowForProduct(publication.getProductIdentifier(), BillingStore.ProductPricesType.PUBS, completion);
    }

    @Override
    public void launchPurchaseFlowForSubscription(Subscription subscription, final BillingStore.CompletionHandler completion) {
        if (initialisedSuccessfully == false) {
            completion.onFailure();
            return;
        }
        launchPurchaseFlowForProduct(subscription.getProductIdentifier(), BillingStore.ProductPricesType.SUBS, completion);
    }



    /**
     * All identifiers are queried with one product type, so subscriptions and publications need
     * separate calls. On OK the prices are written in one transaction and onSuccess receives the
     * number of details counted by PricesRunnable. Ids unknown to the store return no details, so
     * the count can fall below productIdentifiers.size(), for example 3 ids requested, 2 found, 1
     * skipped for lacking an offer gives 1.
     */
    @Override
    public void updateProductPrices(final List<String> productIdentifiers, BillingStore.ProductPricesType productType, final BillingStore.CompletionHandler completionHandler) {
        if (initialisedSuccessfully == false) {
            completionHandler.onFailure();
            return;
        }

        // Initialize a list to hold update products.
        final ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for( String productIdentifier : productIdentifiers){
            QueryProductDetailsParams.Product.Builder product = QueryProductDetailsParams.Product.newBuilder();

            // Set the product id
            product.setProductId(productIdentifier);

            // Set the product type
            if(productType == BillingStore.ProductPricesType.SUBS){
                product.setProductType(BillingClient.ProductType.SUBS);
            }
            else{
                product.setProductType(BillingClient.ProductType.INAPP);
            }
            productList.add(product.build());

        }

        QueryProductDetailsParams.Builder queryProductParams = QueryProductDetailsParams.newBuilder();
        queryProductParams.setProductList(productList);

        // Query existing product details
        billingClient.queryProductDetailsAsync(queryProductParams.build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                int billingResponseCode = billingResult.getResponseCode();
                List<ProductDetails> updatedProductDetailsList = queryProductDetailsResult.getProductDetailsList();

                if ( billingResponseCode == BillingClient.BillingResponseCode.OK) {
                    int skuUpdatedCount = updateProductPricesFromInventory( updatedProductDetailsList);
                    completionHandler.onSuccess(skuUpdatedCount);
                }
                else{
                    logger.error("Update product prices failed", billingResult, productIdentifiers);
                    completionHandler.onFailure();
                }

            }
        });
    }

    /**
     * Restores in-app purchases first, then subscription purchases.
     *
     * @param completion
     */
    @Override
    public void restorePurchases(final BillingStore.CompletionHandler completion) {
        // Only this entry point accepts a null completion; the chained methods check for null
        // before calling it.
        if (initialisedSuccessfully == false) {
            if (completion != null)
                completion.onFailure();
            return;
        }

        restoreInAppPurchases(completion);
    }




    /**
     * First step of the restore chain. Each returned in-app purchase goes through handlePurchase
     * with one writable session. The chain moves on to subscriptions even when this query fails,
     * passing whether any purchase came back.
     */
    private void restoreInAppPurchases(BillingStore.CompletionHandler completion) {
        QueryPurchasesParams queryPurchaseParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(queryPurchaseParams,  new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse( BillingResult billingResult, List<Purchase> purchases) {
                boolean productsFound = false;

                int responseCode = billingResult.getResponseCode();

                DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase, session);
                        productsFound = true;
                    }
                }
                else{
                    logger.error("Query purchases of In-apps failed with error code ", billingResult.getResponseCode());
                }

                // Continue with subscriptions; the restored event is posted once those are done as well.
                restoreSubsPurchases(completion, productsFound);
            }
        });
    }

    /**
     * Second step of the chain, and the only place the restore completion is called; it always
     * gets onSuccess, even when one or both queries failed.
     */
    private void restoreSubsPurchases(BillingStore.CompletionHandler completion, boolean publicationsRestored) {
        QueryPurchasesParams queryPurchaseParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

        // another asynchronous call to get the subscription purchases
        billingClient.queryPurchasesAsync(queryPurchaseParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession();

                // Starts from the in-app result, so the restored event is posted when either step
                // found something.
                boolean purchasedSubscriptionsRecorded = publicationsRestored;
                boolean subsFound = false;

                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase, session);

                        subsFound = true;
                        purchasedSubscriptionsRecorded = true;
                    }
                }
                else{
                    logger.error("Query purchases of In-apps failed with error code ", billingResult.getResponseCode());
                }

                // Also runs when the query failed, because subsFound then stays false, so stored
                // intervals are deleted in that case too.
                if (!subsFound)
                {
                    // No purchased subscription found: remove all stored subscription intervals.
                    boolean changeHappenedWithDeleteOnly = LibraryCpgManager.getInstance()
                            .getEntity(SubscriptionStore.class)
                            .deleteAllSubscriptionIntervalsBecauseWeDidNotFoundAnyPurchasedSubscriptionWhenRestoringHACK();

                    // A delete that changed stored data counts as a change worth announcing.
                    // Example: no in-app and no subscription purchases, but one interval deleted,
                    // gives false || true, so the event is posted.
                    purchasedSubscriptionsRecorded = purchasedSubscriptionsRecorded || changeHappenedWithDeleteOnly;
                }

                if (purchasedSubscriptionsRecorded)
                    EventBus.getDefault().post(new BillingPurchasesRestoredEvent());

                if (completion != null)
                    completion.onSuccess();
            }
        });
    }

    /**
     * Invoked by the billing client for flow results. An OK code with a list sends each purchase
     * to handlePurchase, which resolves handlers per product. Any other outcome, including OK with
     * a null list, fails and clears every pending handler, not only the one for the current flow.
     * USER_CANCELED and the final branch behave identically.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> newPurchases) {
        // Handle purchase changes
        if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && newPurchases != null) {
            DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession();
            for (Purchase purchase : newPurchases) {
                handlePurchase(purchase, session);
            }
        }
        else if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            for (BillingStore.CompletionHandler resultHandler : pendingPurchaseCompletions.values()) {
                resultHandler.onFailure();
            }
            pendingPurchaseCompletions.clear();
        } else {
            for (BillingStore.CompletionHandler resultHandler : pendingPurchaseCompletions.values()) {
                resultHandler.onFailure();
            }
            pendingPurchaseCompletions.clear();
        }
    }

    /**
     * Handles a purchase as a subscription purchase if a subscription with the purchased product id exists,
     * otherwise as a purchase of the publications with that product id.
     *
     * @param purchase contains purchase details
     */
    private void handlePurchase(Purchase purchase, DaoSession daoSession){
        // Only the first product id of the purchase is examined, and a matching subscription takes
        // precedence over publications with the same id.
        Subscription subscription = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getSubscriptionWithProductIdentifier(purchase.getProducts().get(0), daoSession);
        if (subscription != null) {
            handleSubscriptionPurchase(purchase, subscription);
        }
        else {
            List<Publication> publications = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getAllPublicationsWithProductIdentifier(purchase.getProducts().get(0), daoSession);
            handlePublicationPurchase(purchase, publications);
        }
    }

    /**
     * PURCHASED processes every matching publication and resolves the handler with success.
     * PENDING marks them pending and leaves the handler waiting for a later update. Any other
     * state reverts PENDING marks to NONE and fails the handler. When no publication matches, the
     * list is empty and only the handler is touched.
     */
    private void handlePublicationPurchase(Purchase purchase, List<Publication> publications) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // process purchased order:
            for (Publication publication : publications) {
                processPurchasedPublication(publication, purchase);
            }

            // A purchase with no matching publication is not acknowledged.
            if (publications.size() > 0)
                acknowledgePurchase(purchase);

            // call success handler for this one
            BillingStore.CompletionHandler resultHandler = pendingPurchaseCompletions.remove(purchase.getProducts().get(0));
            if (resultHandler != null)
                resultHandler.onSuccess();

        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            for (Publication publication : publications) {
                // process pending order:
                publication.setDownloadStateEnum(PublicationDownloadState.PENDING);
                publication.update();
            }

        } else {
            // process any other order state:
            for (Publication publication : publications) {
                // see if we have downstate pending state, and cancel it if that is the case.
                if (publication.getDownloadStateEnum().equals(PublicationDownloadState.PENDING)) {
                    // Only publications still marked PENDING are reset, which keeps other download
                    // states untouched.
                    publication.setDownloadStateEnum(PublicationDownloadState.NONE);
                    publication.update();
                }
            }

            // call failure handler for this one
            BillingStore.CompletionHandler resultHandler = pendingPurchaseCompletions.remove(purchase.getProducts().get(0));
            if (resultHandler != null)
                resultHandler.onFailure();
        }
    }

    /**
     * Unlike publications, a PENDING subscription purchase changes no local data and leaves the
     * handler waiting. A PURCHASED one records an interval, acknowledges, posts
     * BillingSubscriptionsUpdatedEvent and reports success. Every other state reports failure.
     */
    private void handleSubscriptionPurchase(Purchase purchase, Subscription subscription) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // process purchased order:
            processPurchasedSubscription(subscription, purchase);

            acknowledgePurchase(purchase);

            EventBus.getDefault().post(new BillingSubscriptionsUpdatedEvent());

            // call success handler for this one
            BillingStore.CompletionHandler resultHandler = pendingPurchaseCompletions.remove(purchase.getProducts().get(0));
            if (resultHandler != null)
                resultHandler.onSuccess();

        } else if (purchase.getPurchaseState() != Purchase.PurchaseState.PENDING) {
            // call failure handler for this one
            BillingStore.CompletionHandler resultHandler = pendingPurchaseCompletions.remove(purchase.getProducts().get(0));
            if (resultHandler != null)
                resultHandler.onFailure();
        }

    }

    /**
     * Purchases returned by restore are often already acknowledged; the isAcknowledged check skips
     * those, so no request is sent for them.
     */
    private void acknowledgePurchase(Purchase purchase) {
        // @todo: we should check in which cases this is called twice and avoid this
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }
    }


    



    /**
     * runInTx runs the runnable within a transaction before returning, so skuUpdatedCount is final
     * when it is read here.
     */
    private int updateProductPricesFromInventory(List<ProductDetails> inventoryOfProducts) {
        DaoSession session = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession();
        PriceDao priceDao = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession().getPriceDao();
        PricesRunnable operationToBePerformedInTransaction = new PricesRunnable(inventoryOfProducts, priceDao, session);
        session.runInTx(operationToBePerformedInTransaction);
        return operationToBePerformedInTransaction.skuUpdatedCount;
    }
    /**
     * Static, so it holds no reference to the store instance; its inputs come through the
     * constructor and its result is read from skuUpdatedCount after run.
     */
    public static class PricesRunnable implements Runnable {

        /**
         * Counts details that reach the end of the loop body. Skipped entries are not counted, but
         * entries of any other product type are.
         */
        public int skuUpdatedCount = 0;
        private List<ProductDetails> listOfDetails;
        private PriceDao priceDao;
        private DaoSession session;

        public PricesRunnable(List<ProductDetails> listOfDetails, PriceDao priceDao, DaoSession session) {
            this.listOfDetails = listOfDetails;
            this.priceDao = priceDao;
            this.session = session;
        }

        @Override
        public void run() {

            for (ProductDetails details : listOfDetails) {

                if(details.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    // An in-app product without a one-time offer has no price to show, so it is
                    // skipped without counting.
                    if(details.getOneTimePurchaseOfferDetails() == null){
                        continue;
                    }
                    /*
                    *Since multiple publications can point to same productid. Get All Publications
                    * */
                    List<Publication> allPublications = LibraryCpgManager.getInstance()
                                .getEntity(PublicationStore.class)
                                .getAllPublicationsWithProductIdentifier(details.getProductId(), session);

                    // Several publications can share one product id, and each gets the same
                    // formatted price.
                    for (Publication publication : allPublications) {
                        Price price = publication.getPrice();
                        // A missing price row is created lazily. It is inserted first so it exists
                        // in the database before both sides are linked and the publication is
                        // saved.
                        if (price == null) {
                            price = new Price();
                            priceDao.insert(price);
                            publication.setPrice(price);
                            price.setPublication(publication);
                            publication.update();
                        }
                        price.setValue(details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        // Clears the dirty flag once the value written comes straight from the
                        // store.
                        price.setIsDirty(false);
                        price.update();
                    }

                }
                else if (details.getProductType().equals(BillingClient.ProductType.SUBS)){
                    // Subscriptions need a first offer with at least one pricing phase, otherwise
                    // they are skipped without counting.
                    if(details.getSubscriptionOfferDetails() == null || details.getSubscriptionOfferDetails().isEmpty()){
                        continue;
                    }
                    if(details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().isEmpty()){
                        continue;
                    }

                    List<Subscription> allSubscriptions = LibraryCpgManager.getInstance()
                            .getEntity(SubscriptionStore.class)
                            .getAllSubscriptionsWithProductIdentifier(details.getProductId(), session);

                    // As with publications, every subscription sharing the product id receives the
                    // same price.
                    for(Subscription subscription : allSubscriptions){
                        Price price = subscription.getPrice();
                        if (price == null) {
                            price = new Price();
                            priceDao.insert(price);
                            subscription.setPrice(price);
                            price.setSubscription(subscription);
                            subscription.update();
                        }
                        // Only the first phase of the first offer is used. With phases [a, b], a's
                        // formatted price is stored.
                        price.setValue(details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                        price.setIsDirty(false);
                        price.update();
                    }

                }

                // Reached for any product type that was not skipped, including types that are
                // neither INAPP nor SUBS.
                skuUpdatedCount++;
            }
        }
    };
    /**
     * Clears a leftover PENDING state, marks the publication as a store purchase of type
     * MARKET_NON_CONSUMABLE and saves it. It then records the purchase with the order id, first
     * product id, purchase time, original JSON and signature.
     */
    private void processPurchasedPublication(Publication publication, Purchase purchase) {
        if (publication.getDownloadStateEnum().equals(PublicationDownloadState.PENDING))
            publication.setDownloadStateEnum(PublicationDownloadState.NONE);

        publication.setPurchaseTypeEnum(PurchaseType.MARKET_NON_CONSUMABLE);
        publication.update();

        // Write new purchase to persistense provider
        PurchaseInfo info = new PurchaseInfo(purchase.getOrderId(), purchase.getProducts().get(0), purchase.getPurchaseTime(), purchase.getOriginalJson(), purchase.getSignature());
        persistenceProvider.recordPurchase(info);
    }

    /**
     * Each call adds a new interval with the order id as its transaction identifier, saves the
     * interval and the subscription, then records the purchase like processPurchasedPublication
     * does.
     */
    private void processPurchasedSubscription(Subscription subscription, Purchase purchase) {
        // The subscription interval is open-ended on both sides.
        Date startDate = new Date(Long.MIN_VALUE);
        Date endDate = new Date(Long.MAX_VALUE);
        SubscriptionInterval subInterval = subscription.addSubscriptionInterval(startDate, endDate);
        subInterval.setPurchaseTypeEnum(PurchaseType.MARKET_SUBSCRIPTION);
        subInterval.setBillingTransactionIdentifier(purchase.getOrderId());
        subInterval.update();

        subscription.update();

        // Write new purchase to persistense provider
        PurchaseInfo info = new PurchaseInfo(purchase.getOrderId(), purchase.getProducts().get(0), purchase.getPurchaseTime(), purchase.getOriginalJson(), purchase.getSignature());
        persistenceProvider.recordPurchase(info);
    }




}
