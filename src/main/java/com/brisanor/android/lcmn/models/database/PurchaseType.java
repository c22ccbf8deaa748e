package com.brisanor.android.lcmn.models.database;

/**
 * How a publication or subscription interval was obtained, stored as its int code.
 */
public enum PurchaseType {
    NONE(0),
    FREE(1),
    MARKET_NON_CONSUMABLE(2),
    SAMSUNG_NON_CONSUMABLE(3),
    EXTERNAL_NON_CONSUMABLE(4),
    MARKET_SUBSCRIPTION(5),
    EXTERNAL_SUBSCRIPTION(6),
    PIANO_SUBSCRIPTION(7);

    private final int value;

    PurchaseType(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * NONE for an unknown code.
     */
    public static PurchaseType fromInt(int value) {
        for (PurchaseType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return NONE;
    }
}
