/*
 * Adds a fixed gap in pixels under every list row, set once at construction.
 */
package com.elrovio.customComponents;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a fixed space below each row of a list.
 */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int spaceInPx;

    public VerticalSpaceItemDecoration(int spaceInPx) {
        this.spaceInPx = spaceInPx;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom is set; the other sides keep their values.
        outRect.bottom = spaceInPx;
    }
}
