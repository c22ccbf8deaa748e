/*
 * Tints drawables with one color, either a given color or the shared normalColor.
 */
package com.brisanor.android.cmn.utils;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public class DrawableUtil
{
    /**
     * Stays 0, which is fully transparent, until something assigns it.
     */
    public static int normalColor;

    public static void tintDrawable(Drawable drawable)
    {
        tintDrawable(drawable, normalColor);
    }

    public static void tintDrawable(Drawable drawable, int color)
    {
        if(drawable == null) return;
        // Mutating keeps the filter off other drawables that share the same state. SRC_IN keeps
        // the drawable's alpha but replaces its color.
        drawable.mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }
}
