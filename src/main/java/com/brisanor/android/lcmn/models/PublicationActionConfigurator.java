package com.brisanor.android.lcmn.models;

import android.app.Activity;
import android.app.AlertDialog;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.models.database.Device;
import com.brisanor.android.lcmn.models.database.Price;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.stores.DeviceStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

/**
 * Decides which action a publication offers (read, cancel, download, buy, ...), for the price
 * button (PublicationActionButtonConfigurator) and for purchase links (AbstractLibraryActivity),
 * and builds the alerts of the actions that only inform. Not instantiated.
 */
public class PublicationActionConfigurator {

    public enum PublicationAction {
        FINISHED,
        WAITING,
        PENDING,
        DELETING,
        DOWNLOADING_OR_UNPACKING,
        IS_FREE,
        IS_PURCHASED,
        DOWNLOAD_VIA_SUBSCRIPTIONS,
        IS_SANDBOX_WITH_PRICE,
        IS_SANDBOX_UNAVAILABLE_PRICE,
        NO_SANDBOX_WITH_PRICE,
        UNAVAILABLE_PRICE,
        MARKET_SUBSCRIPTIONS_CLEAR_FOR_SALE
    }

    private PublicationActionConfigurator() {

    }

    /**
     * The download state decides first. A publication that is not downloaded and not on its way
     * (NONE, CANCELED, ERROR) is then, in this order: free; purchased (any purchase type but NONE
     * and FREE); covered by an active subscription interval for its release date; on a sandbox
     * device with or without a store price; with a store price; sold only by the market
     * subscriptions cleared for sale; or unavailable.
     */
    public static PublicationAction configure(Publication publication) {
        switch (publication.getDownloadStateEnum()) {
            case FINISHED:
                return PublicationAction.FINISHED;
            case WAITING:
                return PublicationAction.WAITING;
            case PENDING:
                return PublicationAction.PENDING;
            case DELETING:
                return PublicationAction.DELETING;
            case DOWNLOADING:
            case UNPACKING:
                return PublicationAction.DOWNLOADING_OR_UNPACKING;
            default:
                break;
        }

        if (Boolean.TRUE.equals(publication.getIsFree())) {
            return PublicationAction.IS_FREE;
        }

        PurchaseType purchaseType = publication.getPurchaseTypeEnum();
        if (purchaseType != PurchaseType.NONE && purchaseType != PurchaseType.FREE) {
            return PublicationAction.IS_PURCHASED;
        }

        SubscriptionStore subscriptionStore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
        // The interval query cannot bind a null date.
        if (publication.getReleaseDate() != null
                && subscriptionStore.getActiveSubscriptionIntervalForDate(publication.getReleaseDate()) != null) {
            return PublicationAction.DOWNLOAD_VIA_SUBSCRIPTIONS;
        }

        boolean hasPrice = hasPrice(publication);
        Device device = LibraryCpgManager.getInstance().getEntity(DeviceStore.class).anyDevice();
        if (device != null && Boolean.TRUE.equals(device.getIsSandbox())) {
            return hasPrice ? PublicationAction.IS_SANDBOX_WITH_PRICE : PublicationAction.IS_SANDBOX_UNAVAILABLE_PRICE;
        }

        if (hasPrice) {
            return PublicationAction.NO_SANDBOX_WITH_PRICE;
        }

        if (subscriptionStore.getCountOfMarketSubscriptionsClearedForSale() > 0) {
            return PublicationAction.MARKET_SUBSCRIPTIONS_CLEAR_FOR_SALE;
        }

        return PublicationAction.UNAVAILABLE_PRICE;
    }

    private static boolean hasPrice(Publication publication) {
        Price price = publication.getPrice();
        return price != null && price.getValue() != null && !price.getValue().isEmpty();
    }

    /**
     * On a sandbox device nothing is bought: confirming downloads the publication.
     */
    public static AlertDialog sandboxPurchaseConfirmationAlertForPublication(final Publication publication) {
        Activity activity = ApplicationManager.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(publication.getName());
        builder.setMessage(activity.getString(R.string.Library_SandboxPurchaseAlert_Body, publication.getPrice().getValue()));
        builder.setPositiveButton(R.string.Library_SandboxPurchaseAlert_DownloadButton_Title,
                (dialog, which) -> publication.getDownloader().initiateDownload());
        builder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, null);
        builder.setCancelable(true);
        return builder.create();
    }

    public static AlertDialog priceUnavailableAlertSandboxForPublication(Publication publication) {
        return informationAlert(publication.getName(), R.string.Library_SandboxPriceUnavailableAlert_Body);
    }

    public static AlertDialog priceUnavailableAlertNonSandboxWithPublicationTitle(String publicationTitle) {
        return informationAlert(publicationTitle, R.string.Library_PriceUnavailableAlert_Body);
    }

    public static AlertDialog priceUnavailableSubscribeAlertNonSandboxWithPublicationTitle(String publicationTitle) {
        return informationAlert(publicationTitle, R.string.Library_SubscriptionOnlyAlert_Body);
    }

    private static AlertDialog informationAlert(String title, int messageResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationManager.getInstance().getCurrentActivity());
        builder.setTitle(title);
        builder.setMessage(messageResId);
        builder.setNeutralButton(R.string.Global_Alert_OKButton_Title, null);
        builder.setCancelable(true);
        return builder.create();
    }
}
