package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisanor.android.cmn.utils.ResourcesUtil;

/**
 * An interactive zone over a page. It shows its icon (the double-size one on large screens when the
 * subclass has one), feeds its touches to mGestureDetector and reports to onInteractiveViewtListener.
 */
public abstract class ZoneView extends FrameLayout
{
    /** Marker type of the listeners that the zone kinds define. */
    public interface OnInteractiveViewListener {}

    protected OnInteractiveViewListener onInteractiveViewtListener;
    protected GestureDetector mGestureDetector;
    protected ImageView mIconView;
    protected Point mIconSize = new Point();
    private Object mData;

    public ZoneView(Context context)
    {
        super(context);
        mGestureDetector = new GestureDetector(context, instantiateGestureListener());

        int iconResources = getNormalIconResources();
        final int doubleIconResources = getDoubleIconResources();
        if (doubleIconResources != 0 && getResources().getBoolean(ResourcesUtil.getResId(context, "is_large_layout", ResourcesUtil.Type.BOOLEAN)))
            iconResources = doubleIconResources;
        if (iconResources != 0)
        {
            mIconView = new ImageView(context);
            mIconView.setImageResource(iconResources);
            Drawable icon = mIconView.getDrawable();
            mIconSize.set(icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            addView(mIconView, new LayoutParams(mIconSize.x, mIconSize.y));
        }
    }

    public void setOnInteractiveViewListener(OnInteractiveViewListener listener)
    { onInteractiveViewtListener = listener; }

    public Object getData() { return mData; }

    public void setData(Object data) { mData = data; }

    //===============================================================================================================
    protected InteractiveViewGestureListener instantiateGestureListener()
    { return new InteractiveViewGestureListener(); }

    protected int getDoubleIconResources() { return 0; }

    protected int getNormalIconResources() { return 0; }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        layoutIcon(right - left, bottom - top);
    }

    /**
     * Places the icon in a zone of the given size; here it stays in the top-left corner.
     */
    protected void layoutIcon(final int width, final int height) {}

    //===============================================================================================================
    public class InteractiveViewGestureListener extends GestureDetector.SimpleOnGestureListener {}
}
