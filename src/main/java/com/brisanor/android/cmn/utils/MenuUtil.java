package com.brisanor.android.cmn.utils;

import android.content.Context;
import android.view.MenuItem;

public class MenuUtil {

    /**
     * Tints the item's icon (if it has one) with the accent colour cpg_accent_color when
     * highlighted, otherwise with DrawableUtil.normalColor.
     */
    public static void setMenuItemHighlight(Context context, MenuItem item, boolean highlighted) {
        if (highlighted) {
            int accentColor = (Integer) ResourcesUtil.getResource(context, "cpg_accent_color", ResourcesUtil.Type.COLOR);
            DrawableUtil.tintDrawable(item.getIcon(), accentColor);
        } else {
            DrawableUtil.tintDrawable(item.getIcon());
        }
    }
}
