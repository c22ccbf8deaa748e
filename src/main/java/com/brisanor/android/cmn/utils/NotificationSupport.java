/*
 * Looks up notification resources by name in the app's package and supplies the PendingIntent
 * flags to use.
 */
package com.brisanor.android.cmn.utils;

import android.app.PendingIntent;
import android.content.Context;

public class NotificationSupport {

    public static int POST_NOTIFICATION_PERMISSION_REQUEST_CODE = 10001;

    /**
     * getIdentifier returns 0 when the drawable doesn't exist.
     */
    public static int getNotificationIcon(Context context) {
        return context
                .getResources()
                .getIdentifier("silhouette_notification_icon", "drawable",
                        context.getPackageName());
    }

    public static int getHighlightColor(Context context) {
        int id = context.getResources().getIdentifier("cpg_accent_color",
                "color", context.getPackageName());
        if (id > 0) {
            return context.getResources().getColor(id);
        } else {
            return -1;
        }
    }

    public static int getDefaultPendingIntentFlagsCompat() {
        // These flags give immutable pending intents whose extras replace those of an existing
        // matching intent.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
