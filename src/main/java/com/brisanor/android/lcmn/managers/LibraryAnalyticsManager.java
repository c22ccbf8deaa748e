/*
 * Turns the library's analytics calls into info-level lines on one logger, each prefixed
 * "Analytics:". No method keeps state, so the methods can be called in any order and any number of
 * times.
 */
package com.brisanor.android.lcmn.managers;

import android.app.Activity;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.models.database.Price;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the library's analytics events. No analytics service is connected, so each event is
 * written to the log.
 */
public class LibraryAnalyticsManager extends AbstractEntity {

    /**
     * Static, so one logger is shared by every instance.
     */
    private static final Logger logger = LoggerFactory.getLogger(LibraryAnalyticsManager.class);

    public LibraryAnalyticsManager(IAbstractEntityProvider provider) {
        super(provider);
    }

    public void logIssuePurchases(String productIdentifier, String name, Price price) {
        // A null price is logged as "null" rather than throwing; a non-null price contributes only
        // its value, not the whole object.
        logger.info("Analytics: issue purchase, product {}, name {}, price {}",
                productIdentifier, name, price != null ? price.getValue() : null);
    }

    /**
     * state is written through its toString, and a null argument appears as "null" in the line.
     */
    public void logPublicationDownload(String productIdentifier, String name, PublicationDownloadState state, String purchaseType) {
        logger.info("Analytics: publication download, product {}, name {}, state {}, purchase type {}",
                productIdentifier, name, state, purchaseType);
    }

    public void logPreviewPageViewStart(String productIdentifier, String name) {
        logger.info("Analytics: preview view, product {}, name {}", productIdentifier, name);
    }

    public void logIssueView(String productIdentifier, String name) {
        logger.info("Analytics: issue view, product {}, name {}", productIdentifier, name);
    }

    public void onStartActivity(Activity activity) {
        // Only the simple class name is logged, so activities that share a name in different
        // packages produce identical lines; a null activity throws NullPointerException.
        logger.info("Analytics: activity started, {}", activity.getClass().getSimpleName());
    }

    public void onStopActivity(Activity activity) {
        logger.info("Analytics: activity stopped, {}", activity.getClass().getSimpleName());
    }
}
