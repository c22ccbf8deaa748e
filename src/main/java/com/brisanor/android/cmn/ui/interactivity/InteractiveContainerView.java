package com.brisanor.android.cmn.ui.interactivity;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.ui.ContentView;
import com.brisanor.android.cmn.ui.zones.AttachedDocumentZoneView;

/**
 * Holds the interactive zones of one page, each placed by its fractional geometry over the page
 * rectangle (see ContentView.calculatePageRect). A zone reports to the context when the context is
 * an AttachedDocumentZoneView.OnAttachedDocumentListener.
 */
public class InteractiveContainerView extends ViewGroup
{
    private PageVO mData;

    public InteractiveContainerView(Context context) { super(context); }

    /** Attached-document zones hold no playback: nothing to pause or resume. */
    public void onPause() {}
    public void onResume() {}

    /** The zones are placed by fractions of the page, which the image's sample size does not change. */
    public void setSampleRate(int sampleRate) {}

    public void setData(PageVO data)
    {
        clear();
        mData = data;
        for (AttachedDocumentVO attachedDocument : data.dataVO)
        {
            final AttachedDocumentZoneView zoneView = new AttachedDocumentZoneView(getContext());
            zoneView.setData(attachedDocument);
            if (getContext() instanceof AttachedDocumentZoneView.OnAttachedDocumentListener)
                zoneView.setOnInteractiveViewListener(
                        (AttachedDocumentZoneView.OnAttachedDocumentListener) getContext());
            addView(zoneView);
        }
    }

    public void clear()
    {
        removeAllViews();
        mData = null;
    }

    //--------------------------------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);
            final Rect zone = calculateZoneRect(child, width, height);
            child.measure(MeasureSpec.makeMeasureSpec(zone.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(zone.height(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);
            final Rect zone = calculateZoneRect(child, right - left, bottom - top);
            child.layout(zone.left, zone.top, zone.right, zone.bottom);
        }
    }

    private Rect calculateZoneRect(View child, int width, int height)
    {
        final Rect page = ContentView.calculatePageRect(mData, width, height);
        final AttachedDocumentVO zone = (AttachedDocumentVO) ((AttachedDocumentZoneView) child).getData();
        final int left = page.left + Math.round(zone.x * page.width());
        final int top = page.top + Math.round(zone.y * page.height());
        return new Rect(left, top,
                left + Math.round(zone.width * page.width()),
                top + Math.round(zone.height * page.height()));
    }
}
