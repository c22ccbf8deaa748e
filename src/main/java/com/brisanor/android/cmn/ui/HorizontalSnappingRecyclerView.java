package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal list whose scrolling snaps an item to the centre. An item becomes the selected one
 * when it is tapped, when a user scroll settles on it, or through selectScrollTo; each of these
 * reports it to the OnItemSelectedListener. The selected item view has the View "selected" state,
 * so item layouts can show it with state lists.
 */
public class HorizontalSnappingRecyclerView extends RecyclerView {

    public interface OnItemSelectedListener {
        void onItemSelected(RecyclerView.Adapter adapter, View itemView, int position);
    }

    private final LinearSnapHelper mSnapHelper = new LinearSnapHelper();
    private OnItemSelectedListener mOnItemSelectedListener;
    private int mSelectedPosition = NO_POSITION;
    /**
     * True from the start of a user drag until the scroll it caused has settled; a programmatic
     * scroll clears it, so only user scrolls change the selection when they settle.
     */
    private boolean mUserScroll;
    private boolean mScrolledSinceDrag;
    /**
     * Item that selectScrollTo still has to scroll to the centre, and whether it was already
     * scrolled into view for that.
     */
    private int mPendingCenterPosition = NO_POSITION;
    private boolean mPendingScrolledInto;

    public HorizontalSnappingRecyclerView(Context context) {
        this(context, null);
    }

    public HorizontalSnappingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Attached before our own scroll listener, so the snap helper starts its settling scroll
        // before we look at the idle state.
        mSnapHelper.attachToRecyclerView(this);

        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_DRAGGING) {
                    mUserScroll = true;
                    mScrolledSinceDrag = false;
                } else if (newState == SCROLL_STATE_IDLE && getScrollState() == SCROLL_STATE_IDLE && mUserScroll) {
                    // getScrollState() is checked because the snap helper may already have started
                    // its settling scroll from this same idle notification.
                    mUserScroll = false;
                    if (mScrolledSinceDrag) {
                        selectSnappedItem();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dx != 0) {
                    mScrolledSinceDrag = true;
                }
            }
        });

        final GestureDetector tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                if (tapDetector.onTouchEvent(e)) {
                    View child = findChildViewUnder(e.getX(), e.getY());
                    if (child != null && getChildAdapterPosition(child) != NO_POSITION) {
                        selectScrollTo(getChildAdapterPosition(child));
                    }
                }
                // Never intercepts, so scrolling works as usual.
                return false;
            }
        });
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    /**
     * Selects the item at position, notifies the listener (also when it was selected already) and
     * scrolls the item to the centre.
     */
    public void selectScrollTo(int position) {
        mUserScroll = false;
        select(position, getLayoutManager().findViewByPosition(position));
        // Scrolled after the next layout: a new adapter has to be laid out first, and a tap is
        // still being handled here, whose end would stop a scroll started now.
        mPendingCenterPosition = position;
        mPendingScrolledInto = false;
        requestLayout();
    }

    private void scrollToPendingItem() {
        int position = mPendingCenterPosition;
        if (position == NO_POSITION) {
            return;
        }
        View itemView = getLayoutManager().findViewByPosition(position);
        if (itemView != null) {
            mPendingCenterPosition = NO_POSITION;
            int[] distance = mSnapHelper.calculateDistanceToFinalSnap(getLayoutManager(), itemView);
            if (distance != null && (distance[0] != 0 || distance[1] != 0)) {
                smoothScrollBy(distance[0], distance[1]);
            }
        } else if (!mPendingScrolledInto) {
            // Off screen: bring it in first; the layout that follows centres it.
            mPendingScrolledInto = true;
            scrollToPosition(position);
        } else {
            mPendingCenterPosition = NO_POSITION;
        }
    }

    private void selectSnappedItem() {
        View snapView = mSnapHelper.findSnapView(getLayoutManager());
        if (snapView == null) {
            return;
        }
        int position = getChildAdapterPosition(snapView);
        if (position != NO_POSITION && position != mSelectedPosition) {
            select(position, snapView);
        }
    }

    private void select(int position, View itemView) {
        mSelectedPosition = position;
        updateSelectedChildren();
        if (mOnItemSelectedListener != null) {
            mOnItemSelectedListener.onItemSelected(getAdapter(), itemView, position);
        }
    }

    private void updateSelectedChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(getChildAdapterPosition(child) == mSelectedPosition);
        }
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        child.setSelected(getChildAdapterPosition(child) == mSelectedPosition);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Rebound views (e.g. after notifyDataSetChanged) may now show another position.
        updateSelectedChildren();
        if (mPendingCenterPosition != NO_POSITION) {
            post(this::scrollToPendingItem);
        }
    }
}
