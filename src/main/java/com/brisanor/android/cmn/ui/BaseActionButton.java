package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.brisanor.android.cmn.utils.ResourcesUtil;

/**
 * A flat button with white text whose background colour follows its style. HIDDEN takes it out of
 * the layout.
 */
public class BaseActionButton extends AppCompatButton {

    public enum Style {
        ACCENT,
        BLACK,
        HIDDEN,
        RED
    }

    private Style mStyle;

    public BaseActionButton(Context context) {
        super(context);
        applyStyle(Style.BLACK);
    }

    public BaseActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(Style.BLACK);
    }

    public void setStyle(Style style) {
        applyStyle(style);
    }

    public Style getStyle() {
        return mStyle;
    }

    /**
     * Shows the drawable left of the text; 0 removes the icon.
     */
    public void setIcon(int drawableRes) {
        setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
    }

    private void applyStyle(Style style) {
        mStyle = style;
        if (style == Style.HIDDEN) {
            setVisibility(View.GONE);
            return;
        }
        String colorName = style == Style.ACCENT ? "action_button_accent"
                : style == Style.RED ? "action_button_red" : "action_button_black";
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(getContext(),
                ResourcesUtil.getResId(getContext(), colorName, ResourcesUtil.Type.COLOR)));
        background.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        setBackground(background);
        setTextColor(Color.WHITE);
        setVisibility(View.VISIBLE);
    }
}
