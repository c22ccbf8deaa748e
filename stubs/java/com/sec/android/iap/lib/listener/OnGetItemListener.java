// Stand-in for the Samsung IAP SDK item list listener, which no package registry serves.
package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.ItemVo;

import java.util.ArrayList;

public interface OnGetItemListener {

    void onGetItem(ErrorVo errorVo, ArrayList<ItemVo> itemList);
}
