// Stand-in for the Samsung IAP SDK inbox value object, which no package registry serves.
package com.sec.android.iap.lib.vo;

/**
 * A purchased item: type "01" an item, "02" a subscription; purchase date as "yyyy.MM.dd HH:mm:ss".
 */
public class InboxVo {

    private final String mItemId;
    private final String mType;
    private final String mPurchaseDate;
    private final String mJsonString;

    public InboxVo(String itemId, String type, String purchaseDate, String jsonString) {
        mItemId = itemId;
        mType = type;
        mPurchaseDate = purchaseDate;
        mJsonString = jsonString;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getType() {
        return mType;
    }

    public String getPurchaseDate() {
        return mPurchaseDate;
    }

    public String getJsonString() {
        return mJsonString;
    }
}
