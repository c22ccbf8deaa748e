/*
 * Maps a publication's current action state, as returned by
 * PublicationActionConfigurator.configure, onto one PriceActionButton by setting its style, its
 * title and the callback that runs when it is tapped. Each branch changes the style only while the
 * button is not accented, so an accented button keeps its look and only gets new text and
 * behaviour. The tap callbacks capture the publication and forward to its PublicationDownloader,
 * the event bus, BillingStore or the alert factories on PublicationActionConfigurator. Call it
 * again whenever the publication's state changes, because the callback is fixed at the time of
 * configuration.
 */
package com.brisanor.android.lcmn.models;

import com.brisanor.android.cmn.ui.BaseActionButton;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.billing.BillingStore;
import com.brisanor.android.lcmn.events.PublicationReadEvent;
import com.brisanor.android.lcmn.managers.LibraryAnalyticsManager;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.models.database.SubscriptionType;
import com.brisanor.android.lcmn.stores.SubscriptionStore;
import com.brisanor.android.lcmn.ui.PriceActionButton;

import de.greenrobot.event.EventBus;

/**
 * Static helper; the private constructor below keeps it from being instantiated.
 */
public class PublicationActionButtonConfigurator {

    private PublicationActionButtonConfigurator() {

    }

    /**
     * Replaces the button's tapCallback in every listed state, so a callback left over from an
     * earlier configuration does not survive a state change.
     */
    public static void configure(PriceActionButton priceActionButton, Publication publication) {
        switch (PublicationActionConfigurator.configure(publication)) {
            case FINISHED: {
                // The same guard is repeated in every branch: style follows the state only for
                // non-accented buttons, while text and callback are always applied.
                if (priceActionButton.isAccented() == false) {
                    priceActionButton.setStyle(BaseActionButton.Style.BLACK);
                }
                priceActionButton.setText(R.string.Library_ReadButton_Title);
                // Tapping a finished publication posts a PublicationReadEvent on the default
                // EventBus instead of calling a reader directly, so any subscriber decides how to
                // open it.
                priceActionButton.tapCallback = () -> EventBus.getDefault().post(new PublicationReadEvent(publication));
            } break;
            case WAITING:
            case PENDING:
            // These three states share one branch: the button is hidden and its callback cleared,
            // and the text is left as it was, so taps do nothing while the publication is queued,
            // pending or being deleted.
            case DELETING: {
                if (priceActionButton.isAccented() == false) {
                    priceActionButton.setStyle(BaseActionButton.Style.HIDDEN);
                }
                priceActionButton.tapCallback = null;
            } break;
            case DOWNLOADING_OR_UNPACKING: {
                if (priceActionButton.isAccented() == false) {
                    priceActionButton.setStyle(BaseActionButton.Style.BLACK);
                }
                priceActionButton.setText(R.string.Library_CancelDownloadButton_Title);
                // Uses the no-argument cancelDownload, which also logs the cancellation to
                // analytics.
                priceActionButton.tapCallback = () -> publication.getDownloader().cancelDownload();
            } break;
            case IS_FREE: {
                if (priceActionButton.isAccented() == false) {
                    priceActionButton.setStyle(BaseActionButton.Style.RED);
                }
                priceActionButton.setText(R.string.Library_BuyFreeButton_Title);
                // The purchase type is stored as FREE before the download starts, so the
                // download's analytics entries report FREE.
                priceActionButton.tapCallback = () -> {
                    publication.setPurchaseTypeEnum(PurchaseType.FREE);
                    publication.getDownloader().initiateDownload();
                };
            } break;
            case IS_PURCHASED: {
                if (priceActionButton.isAccented() == false) {
                    priceActionButton.setStyle(BaseActionButton.Style.BLACK);
                }
                priceActionButton.setText(R.string.Library_DownloadButton_Title);
                priceActionButton.tapCallback = () -> publication.getDownloader().initiateDownload();
            } break;
            case DOWNLOAD_VIA_SUBSCRIPTIONS: {
                // The subscription interval is looked up once, here, for the publication's release
                // date; the callback below reads that captured value when tapped, not a fresh one.
                SubscriptionInterval interval = LibraryCpgManager.getInstance()
                        .getEntity(SubscriptionStore.class)
                        .getActiveSubscriptionIntervalForDate(publication.getReleaseDate());

                if (priceActionButton.isAccented() == false) {
                    priceActionButton.setStyle(BaseActionButton.Style.BLACK);
                }
                priceActionButton.setText(R.string.Library_DownloadButton_Title);
                priceActionButton.tapCallback = () -> {
                    // Picks the purchase type from the covering subscription: PIANO maps to
                    // PIANO_SUBSCRIPTION, PRINT to EXTERNAL_SUBSCRIPTION, and any other type to
                    // MARKET_SUBSCRIPTION.
                    SubscriptionType subscriptionType = interval.getSubscription().getTypeEnum();
                    boolean isPianoSubscription = subscriptionType == SubscriptionType.PIANO;
                    boolean isPrintSubscription = subscriptionType == SubscriptionType.PRINT;

                    if (isPianoSubscription) {
                        publication.setPurchaseTypeEnum(PurchaseType.PIANO_SUBSCRIPTION);
                    }
                    else {
                        publication.setPurchaseTypeEnum(
                                isPrintSubscription ? PurchaseType.EXTERNAL_SUBSCRIPTION : PurchaseType.MARKET_SUBSCRIPTION
                        );
                    }
                    publication.getDownloader().initiateDownload();
                };
            } break;
            case IS_SANDBOX_WITH_PRICE: {
                if (priceActionButton.isAccented() == false) {
                    priceActionButton.setStyle(BaseActionButton.Style.RED);
                }
                // In the sandbox case the tap only shows a confirmation alert; no billing flow is
                // started from here.
                priceActionButton.setBuyTitleWithPrice(publication.getPrice());
                priceActionButton.tapCallback = () ->
                        PublicationActionConfigurator.sandboxPurchaseConfirmationAlertForPublication(publication).show();
            } break;
            case IS_SANDBOX_UNAVAILABLE_PRICE: {
                if (priceActionButton.isAccented() == false) {
                    priceActionButton.setStyle(BaseActionButton.Style.RED);
                }
                priceActionButton.setText(R.string.Library_UnavailableButton_Title);
                priceActionButton.tapCallback = () ->
                        PublicationActionConfigurator.priceUnavailableAlertSandboxForPublication(publication).show();
            } break;
            case NO_SANDBOX_WITH_PRICE: {
                if (priceActionButton.isAccented() == false) {
                    priceActionButton.setStyle(BaseActionButton.Style.RED);
                }
                priceActionButton.setBuyTitleWithPrice(publication.getPrice());
                // Outside the sandbox the tap starts the BillingStore purchase flow, and only its
                // success handler starts the download and logs the issue purchase with identifier,
                // name and price.
                priceActionButton.tapCallback = () -> LibraryCpgManager.getInstance().getEntity(BillingStore.class)
                        .launchPurchaseFlowForPublication(publication, new BillingStore.CompletionHandler() {
                            @Override
                            public void onSuccess() {
                                publication.getDownloader().initiateDownload();

                                LibraryCpgManager.getInstance()
                                        .getEntity(LibraryAnalyticsManager.class)
                                        .logIssuePurchases(
                                                publication.getProductIdentifier(),
                                                publication.getName(),
                                                publication.getPrice()
                                        );
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
            } break;
            case UNAVAILABLE_PRICE: {
                if (priceActionButton.isAccented() == false) {
                    priceActionButton.setStyle(BaseActionButton.Style.BLACK);
                }
                priceActionButton.setText(R.string.Library_UnavailableButton_Title);
                // Unlike the sandbox variant, this alert receives only the publication's name.
                priceActionButton.tapCallback = () ->
                        PublicationActionConfigurator.priceUnavailableAlertNonSandboxWithPublicationTitle(publication.getName()).show();
            } break;
            case MARKET_SUBSCRIPTIONS_CLEAR_FOR_SALE: {
                if (priceActionButton.isAccented() == false) {
                    priceActionButton.setStyle(BaseActionButton.Style.BLACK);
                }
                // The button reads as "soon" and its tap shows the subscribe-flavoured unavailable
                // alert for the publication's name.
                priceActionButton.setText(R.string.Library_SoonButton_Title);
                priceActionButton.tapCallback = () ->
                        PublicationActionConfigurator.priceUnavailableSubscribeAlertNonSandboxWithPublicationTitle(publication.getName()).show();
            } break;
        }
    }
}
