package com.brisanor.android.lcmn.ui.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the given drawable as a vertical divider between neighbouring items, as wide as the
 * drawable's intrinsic width (1 px when it has none) and as high as the items.
 */
public class TagsItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    public TagsItemDecoration(Context context, int drawableResId) {
        mDivider = ContextCompat.getDrawable(context, drawableResId);
    }

    private int getDividerWidth() {
        return Math.max(1, mDivider.getIntrinsicWidth());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item but the first gets the divider's room on its left.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = getDividerWidth();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) <= 0) {
                continue;
            }
            int right = child.getLeft() + Math.round(child.getTranslationX());
            mDivider.setBounds(right - getDividerWidth(), child.getTop(), right, child.getBottom());
            mDivider.draw(canvas);
        }
    }
}
