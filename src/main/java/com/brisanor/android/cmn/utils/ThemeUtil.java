/*
 * Helpers for reading theme attributes, finding resource ids by name and building color state
 * lists.
 */
package com.brisanor.android.cmn.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;

public class ThemeUtil
{
    public static TypedValue getAttribute(Context context, int attribute)
    {
        TypedValue val = new TypedValue();
        // resolveRefs set to true follows references, so the value holds the final data rather
        // than a reference.
        context.getTheme().resolveAttribute(attribute, val, true);
        return val;
    }

    public static int getResourceId(Context context, String name, String type)
    {
        // Returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Create color state list
     * @return ColorStateList
     */
    public static ColorStateList makeSelector(int[][] states, int[] colors)
    {return new ColorStateList(states, colors);}

    /**
     * Create color state list. State sequence: {pressed,focused,selected,enabled}
     * @return  ColorStateList
     */
    public static ColorStateList makeDefaultSelector(Context context, int pressed, int focused, int selected, int general)
    {
        // The first matching state set wins, so a pressed, enabled view takes the pressed color. A
        // view that matches none of the sets, such as a disabled one, gets the list's default
        // color.
        return makeSelector(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_enabled},
                },
                new int[]{
                        pressed,
                        focused,
                        selected,
                        general
                });
    }
}
