/*
 * Adds an overlay container of interactive page elements to ContentView and ties it to the view's
 * lifecycle. The container is built lazily when the view becomes visible or is configured. It is
 * then filled from the page data and sample size, cleared when the view turns invisible or is
 * cleared, and given pause and resume calls. If there is no page data yet, a flag puts off
 * building it until the next configure call.
 */
package com.brisanor.android.cmn.ui.interactivity;

import android.content.Context;

import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.ui.ContentView;

public class InteractiveContentView extends ContentView
{
    /** InteractiveContainerView instance*/
    protected InteractiveContainerView mPageElementsContainer;
    /** Container configure flag */
    protected boolean needConfigurePageElementContainer = false;
    protected boolean mNeedRedrawHolder;

    //--------------------------------------------------------------------------------------
    public InteractiveContentView(Context context) { super(context); }

    public void onPause(){if(mPageElementsContainer != null)mPageElementsContainer.onPause();}
    public void onResume(){if(mPageElementsContainer != null)mPageElementsContainer.onResume();}

    //--------------------------------------------------------------------------------------
    @Override
    public void configure(Object data)
    {
        super.configure(data);
        // super.configure runs first so that getData can see the new data. The flag is set only
        // when an earlier attempt found no data.
        if(needConfigurePageElementContainer)
        {
            // The flag is reset before the retry. addPageElementsContainer sets it again if the
            // data is still missing.
            needConfigurePageElementContainer = false;
            addPageElementsContainer();
        }
    }

    @Override
    public void clear()
    {
        super.clear();
        clearPageElementsContainer();
    }

    //--------------------------------------------------------------------------------------
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed,left, top, right, bottom);
        final int width = right - left;
        final int height = bottom - top;

        // The container covers the whole view, from 0,0 to the view's own width and height.
        if (mPageElementsContainer != null)
            mPageElementsContainer.layout( 0, 0, width, height );
    }

    //--------------------------------------------------------------------------------------
    @Override
    protected void enterToVisibleState()
    {
        super.enterToVisibleState();
        addPageElementsContainer();
    }

    @Override
    protected void enterToInvisibleState()
    {
        super.enterToInvisibleState();
        // This only clears the container. It stays attached and is reused the next time the view
        // becomes visible.
        clearPageElementsContainer();
    }

    //--------------------------------------------------------------------------------------
    protected void clearPageElementsContainer()
    {
        if (mPageElementsContainer != null)
            mPageElementsContainer.clear();
    }

    /** Add interactive elements (video, links...) if exists */
    protected void addPageElementsContainer()
    {
        final PageVO pageVO = getData();
        if(pageVO == null || pageVO.dataVO == null)
        {
            needConfigurePageElementContainer = true;
            return;
        }

        // The container is created and added once. Later calls only refresh its sample rate and
        // data.
        if (mPageElementsContainer == null)
        {
            mPageElementsContainer = new InteractiveContainerView(getContext());
            addView(mPageElementsContainer);
        }
        mPageElementsContainer.setSampleRate(mSampleSize);
        mPageElementsContainer.setData(getData());
    }
}
