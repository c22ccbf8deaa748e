/*
 * Carries one purchase as plain values: order id, product id, purchase time, the store's JSON text
 * and an optional signature. Only the order id has a setter; the rest are set by a constructor.
 * The Samsung store passes epoch milliseconds and, for inbox items, a null order id.
 */
package com.brisanor.android.lcmn.billing.util;

public class PurchaseInfo {
	
	/** order id */
	String mOrderId;
	/** product id */
	String mProductId;
	/** purchase time */
	long mPurchaseTime;
	/** original Json string */
	String mOriginalJson;
	/** signature */
	String mSignature;

	public PurchaseInfo(String orderId, String productId, long purchaseTime, String originalJson, String signature) {
		mOrderId = orderId;
		mProductId = productId;
		mPurchaseTime = purchaseTime;
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	/**
	 * Convenience constructor for unsigned data
	 */
	public PurchaseInfo(String orderId, String productId, long purchaseTime, String originalJson) {
		// Delegates with a null signature, so getSignature returns null for records built this
		// way.
		this(orderId, productId, purchaseTime, originalJson, null);
	}

	public String getOrderId() {
		return mOrderId;
	}

	public void setOrderId(String mOrderId) {
		this.mOrderId = mOrderId;
	}

	public String getProductId() {
		return mProductId;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
