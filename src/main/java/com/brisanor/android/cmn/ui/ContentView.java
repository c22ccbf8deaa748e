package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.utils.BitmapProcessing;

/**
 * Shows one page image, scaled to fit and centred. The image is decoded only while the view is
 * attached to a window (the visible state) and released when it is detached (the invisible state).
 * Other children are measured and laid out over the whole view by subclasses.
 */
public class ContentView extends ViewGroup
{
    private final ImageView mImageView;
    private PageVO mData;
    /** Sample size of the decoded page image (1 = full size, 2 = half width and height, ...). */
    protected int mSampleSize = 1;

    public ContentView(Context context)
    {
        super(context);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mImageView);
    }

    public PageVO getData() { return mData; }

    /**
     * Sets the page (a PageVO) to show; a visible view shows it right away.
     */
    public void configure(Object data)
    {
        mData = (PageVO) data;
        requestLayout();
        if (isAttachedToWindow())
            enterToVisibleState();
    }

    public void clear()
    {
        mImageView.setImageDrawable(null);
        mData = null;
    }

    //--------------------------------------------------------------------------------------
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        enterToVisibleState();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        enterToInvisibleState();
        super.onDetachedFromWindow();
    }

    protected void enterToVisibleState()
    {
        if (mData == null || mData.imagePath == null)
            return;

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int reqWidth = getWidth() > 0 ? getWidth() : metrics.widthPixels;
        final int reqHeight = getHeight() > 0 ? getHeight() : metrics.heightPixels;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mData.imagePath, options);
        mSampleSize = BitmapProcessing.calculateSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = mSampleSize;
        mImageView.setImageBitmap(BitmapFactory.decodeFile(mData.imagePath, options));
    }

    protected void enterToInvisibleState()
    {
        mImageView.setImageDrawable(null);
    }

    //--------------------------------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        final Rect page = calculatePageRect(mData, width, height);
        for (int i = 0; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);
            if (child == mImageView)
                child.measure(MeasureSpec.makeMeasureSpec(page.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(page.height(), MeasureSpec.EXACTLY));
            else
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        final Rect page = calculatePageRect(mData, right - left, bottom - top);
        mImageView.layout(page.left, page.top, page.right, page.bottom);
    }

    /**
     * The rectangle that the page takes in a view of the given size: the largest one with the
     * page's proportions, centred. Without a known page size it is the whole view.
     */
    public static Rect calculatePageRect(PageVO page, int width, int height)
    {
        if (page == null || page.width <= 0 || page.height <= 0)
            return new Rect(0, 0, width, height);

        final float scale = Math.min((float) width / page.width, (float) height / page.height);
        final int pageWidth = Math.round(page.width * scale);
        final int pageHeight = Math.round(page.height * scale);
        final int left = (width - pageWidth) / 2;
        final int top = (height - pageHeight) / 2;
        return new Rect(left, top, left + pageWidth, top + pageHeight);
    }
}
