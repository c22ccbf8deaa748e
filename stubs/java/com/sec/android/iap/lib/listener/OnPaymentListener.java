// Stand-in for the Samsung IAP SDK payment listener, which no package registry serves.
package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

public interface OnPaymentListener {

    void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo);
}
