/*
 * Shows the stored banner image when there is one and lists each market subscription cleared for
 * sale with its name and price. Each row's click listener keeps its own Subscription and passes it
 * to purchase(), which starts the billing store's purchase flow and only logs the outcome. Closing
 * by the user posts SubscriptionCloseEvent.
 */
package com.brisanor.android.lcmn.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisanor.android.cmn.ui.dialogs.BaseDialogFragment;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.billing.BillingStore;
import com.brisanor.android.lcmn.events.SubscriptionCloseEvent;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the market subscriptions cleared for sale with their prices, below the stored subscription
 * banner. Tapping one starts its purchase in the billing store.
 */
public class SubscriptionDialogFragment extends BaseDialogFragment {
    private static final Logger logger = LoggerFactory.getLogger(SubscriptionDialogFragment.class);

    @Override
    protected int getLayoutResId() {
        return R.layout.subscription_dialog_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = super.onCreateView(inflater, container, bundle);

        if (view != null) {
            SubscriptionStore store = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);

            ImageView bannerImageView = view.findViewById(R.id.subscription_banner);
            // Without a stored banner the image view is set to GONE, so it takes no space.
            Bitmap banner = store.readSubscriptionBannerImage();
            if (banner != null) {
                bannerImageView.setImageBitmap(banner);
                bannerImageView.setVisibility(View.VISIBLE);
            } else {
                bannerImageView.setVisibility(View.GONE);
            }

            LinearLayout listLayout = view.findViewById(R.id.subscription_list);
            // Rows appear in the order the store returns them.
            for (final Subscription subscription : store.getMarketSubscriptionsClearedForSale()) {
                View item = inflater.inflate(R.layout.subscription_item_layout, listLayout, false);
                ((TextView) item.findViewById(R.id.subscription_name)).setText(subscription.getName());
                ((TextView) item.findViewById(R.id.subscription_price)).setText(subscription.getPrice() != null ? subscription.getPrice().getValue() : null);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each listener captures its own final subscription, so a tap buys the
                        // row's subscription.
                        purchase(subscription);
                    }
                });
                listLayout.addView(item);
            }
        }

        return view;
    }

    private void purchase(final Subscription subscription) {
        // Success and failure are only logged; this screen itself is not refreshed here.
        LibraryCpgManager.getInstance().getEntity(BillingStore.class).launchPurchaseFlowForSubscription(subscription, new BillingStore.CompletionHandler() {
            @Override
            public void onSuccess() {
                logger.info("Subscription {} purchased", subscription.getProductIdentifier());
            }

            @Override
            public void onFailure() {
                logger.warn("Purchase of subscription {} failed", subscription.getProductIdentifier());
            }
        });
    }

    @Override
    public void close(boolean fromUser) {
        // The dialog is closed first and the event follows only for user closes.
        super.close(fromUser);

        if (fromUser)
            EventBus.getDefault().post(new SubscriptionCloseEvent());
    }
}
