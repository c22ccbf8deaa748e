// Stand-in for the Samsung IAP SDK purchase value object, which no package registry serves.
package com.sec.android.iap.lib.vo;

/**
 * A completed payment; purchase date as "yyyy.MM.dd HH:mm:ss".
 */
public class PurchaseVo {

    private final String mPurchaseId;
    private final String mItemId;
    private final String mPurchaseDate;
    private final String mJsonString;

    public PurchaseVo(String purchaseId, String itemId, String purchaseDate, String jsonString) {
        mPurchaseId = purchaseId;
        mItemId = itemId;
        mPurchaseDate = purchaseDate;
        mJsonString = jsonString;
    }

    public String getPurchaseId() {
        return mPurchaseId;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getPurchaseDate() {
        return mPurchaseDate;
    }

    public String getJsonString() {
        return mJsonString;
    }
}
