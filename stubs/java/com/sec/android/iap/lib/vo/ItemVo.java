// Stand-in for the Samsung IAP SDK item value object, which no package registry serves.
package com.sec.android.iap.lib.vo;

/**
 * An item offered for sale: type "01" an item, "02" a subscription, with its formatted price.
 */
public class ItemVo {

    private final String mItemId;
    private final String mType;
    private final String mItemPriceString;

    public ItemVo(String itemId, String type, String itemPriceString) {
        mItemId = itemId;
        mType = type;
        mItemPriceString = itemPriceString;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getType() {
        return mType;
    }

    public String getItemPriceString() {
        return mItemPriceString;
    }
}
