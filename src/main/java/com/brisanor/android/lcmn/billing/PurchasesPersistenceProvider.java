package com.brisanor.android.lcmn.billing;

import android.content.Context;

import com.brisanor.android.lcmn.billing.util.PurchaseInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each recorded purchase on the device: one entry of the preferences file PREFERENCES_NAME per
 * purchase, keyed by its order id (by its product id when the store gives no order id), holding the
 * JSON object of orderId, productId, purchaseTime, originalJson and signature.
 */
public class PurchasesPersistenceProvider implements BillingStorePersistenceProvider {

    public static final String PREFERENCES_NAME = "BillingPurchases";

    private final Logger logger = LoggerFactory.getLogger(PurchasesPersistenceProvider.class);

    private final Context mContext;

    PurchasesPersistenceProvider(Context context) {
        mContext = context;
    }

    @Override
    public void recordPurchase(PurchaseInfo purchaseInfo) {
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", purchaseInfo.getOrderId());
            json.put("productId", purchaseInfo.getProductId());
            json.put("purchaseTime", purchaseInfo.getPurchaseTime());
            json.put("originalJson", purchaseInfo.getOriginalJson());
            json.put("signature", purchaseInfo.getSignature());
        } catch (JSONException e) {
            logger.error("Cannot record purchase of {}", purchaseInfo.getProductId(), e);
            return;
        }
        String key = purchaseInfo.getOrderId() != null ? purchaseInfo.getOrderId() : purchaseInfo.getProductId();
        mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(key, json.toString())
                .apply();
    }
}
