/*
 * Stand-in for LoopRecyclerViewPager (com.lsjwzh:recyclerviewpager), which no registry serves:
 * a RecyclerView that snaps to one page at a time, with its fling slowed by the fling factor.
 */
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class LoopRecyclerViewPager extends RecyclerView {
    private float flingFactor = 1f;

    public LoopRecyclerViewPager(Context context) {
        this(context, null);
    }

    public LoopRecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        new PagerSnapHelper().attachToRecyclerView(this);
    }

    // The snap helper turns to the next page once half of it is in view
    public void setTriggerOffset(float triggerOffset) {
    }

    public void setFlingFactor(float flingFactor) {
        this.flingFactor = flingFactor;
    }

    // The snap helper always flings a single page
    public void setSinglePageFling(boolean singlePageFling) {
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        return super.fling(Math.round(velocityX * flingFactor), Math.round(velocityY * flingFactor));
    }

    // The adapter position of the page in view, or NO_POSITION
    public int getActualCurrentPosition() {
        View page = getChildCount() > 0 ? getChildAt(0) : null;
        return page == null ? NO_POSITION : getChildAdapterPosition(page);
    }
}
