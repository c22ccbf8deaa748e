// Stand-in for the Samsung IAP SDK inbox listener, which no package registry serves.
package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;

import java.util.ArrayList;

public interface OnGetInboxListener {

    void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> inboxList);
}
