// Stand-in for the Samsung IAP SDK helper, which no package registry serves: a store where nothing is paid.
package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;

import java.util.ArrayList;

/**
 * Answers like the store would for a user who pays nothing: a payment ends cancelled, the inbox holds
 * nothing, the item list is empty. Every answer is
 * delivered later on the main looper, as the SDK's callbacks are.
 */
public class SamsungIapHelper {

    /** Error code of a payment the user cancelled. */
    public static final int IAP_PAYMENT_IS_CANCELED = 1;

    private static SamsungIapHelper sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected SamsungIapHelper() {
    }

    public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
        if (sInstance == null) {
            sInstance = new SamsungIapHelper();
        }
        return sInstance;
    }

    public void startPayment(String itemGroupId, String itemId, boolean showSuccessDialog,
                             final OnPaymentListener listener) {
        mHandler.post(() -> listener.onPayment(
                new ErrorVo(IAP_PAYMENT_IS_CANCELED, "Payment canceled"), null));
    }

    public void getItemInboxList(String itemGroupId, int startNum, int endNum, String startDate,
                                 String endDate, final OnGetInboxListener listener) {
        mHandler.post(() -> listener.onGetItemInbox(new ErrorVo(0, ""), new ArrayList<InboxVo>()));
    }

    public void getItemList(String itemGroupId, int startNum, int endNum, String itemType, int mode,
                            final OnGetItemListener listener) {
        mHandler.post(() -> listener.onGetItem(new ErrorVo(0, ""), new ArrayList<ItemVo>()));
    }
}
