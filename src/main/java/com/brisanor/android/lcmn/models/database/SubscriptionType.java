package com.brisanor.android.lcmn.models.database;

/**
 * Subscription kind, stored as its int code (column TYPE). The market durations ONE_WEEK..ONE_YEAR
 * form one contiguous code range (SubscriptionStore.getSubscriptionsForPriceUpdate relies on it);
 * PRINT and PIANO lie outside it.
 */
public enum SubscriptionType {
    ONE_WEEK(1),
    ONE_MONTH(2),
    TWO_MONTHS(3),
    THREE_MONTHS(4),
    SIX_MONTHS(5),
    ONE_YEAR(6),
    PRINT(100),
    PIANO(101);

    private final int value;

    SubscriptionType(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * null for an unknown code.
     */
    public static SubscriptionType fromInt(int value) {
        for (SubscriptionType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
