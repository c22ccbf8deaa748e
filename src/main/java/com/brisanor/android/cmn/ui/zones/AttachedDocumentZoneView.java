/*
 * Shows an attached document zone that draws its icon in the bottom-right corner. A single tap is
 * reported to a listener together with the zone's AttachedDocumentVO. Every touch event goes
 * straight to the gesture detector, which is built from the listener returned by
 * instantiateGestureListener. The icons are looked up by drawable name at run time.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.view.MotionEvent;

import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;
import com.brisanor.android.cmn.utils.ResourcesUtil;

public class AttachedDocumentZoneView extends ZoneView
{
    public interface OnAttachedDocumentListener extends OnInteractiveViewListener
    { void onSelected(AttachedDocumentVO attachedDocument);}

    public AttachedDocumentZoneView(Context context){super(context);}
    //===============================================================================================================
    @Override public boolean onTouchEvent(final MotionEvent event){return mGestureDetector.onTouchEvent(event);}

    //===============================================================================================================
    @Override
    protected InteractiveViewGestureListener instantiateGestureListener()
    {return new AttachedDocumentGestureListener();}

    /**
     * Returns 0 when the package has no drawable of that name; the same holds for the normal icon
     * below.
     */
    @Override
    protected int getDoubleIconResources()
    {return ResourcesUtil.getResId(getContext(), "attached_document_icon_double", ResourcesUtil.Type.DRAWABLE);}

    @Override
    protected int getNormalIconResources()
    { return ResourcesUtil.getResId(getContext(), "attached_document_icon", ResourcesUtil.Type.DRAWABLE); }

    //===============================================================================================================
    @Override
    protected void layoutIcon( final int width, final int height )
    {
        super.layoutIcon(width, height);
        if( mIconView != null )
        {
            // Lines up the icon's right and bottom edges with the view's. For example, a width of
            // 400 and an icon width of 48 give x 352.
            mIconView.setX(width - mIconSize.x);
            mIconView.setY(height - mIconSize.y);
        }
    }

    //===============================================================================================================
    class AttachedDocumentGestureListener extends InteractiveViewGestureListener
    {
        /**
         * Claiming the down event makes the detector return true, so the view keeps getting the
         * rest of the gesture and single taps can be confirmed.
         */
        @Override
        public boolean onDown( final MotionEvent e )
        { return true; }

        @Override
        public boolean onSingleTapConfirmed( final MotionEvent e )
        {
            if (onInteractiveViewtListener != null){

                // Listeners of other OnInteractiveViewListener types get no call, but the tap is
                // still consumed.
                if (onInteractiveViewtListener instanceof OnAttachedDocumentListener){
                    OnAttachedDocumentListener onAttachedDocumentListener =
                            (OnAttachedDocumentListener) onInteractiveViewtListener;

                    onAttachedDocumentListener.onSelected(
                            (AttachedDocumentVO) getData());
                }
            }
            return true;
        }
    }
}
