/*
 * For each item, RecyclerView asks getItemOffsets, which splits a spacing of about 10dp among the
 * columns so every cell gives up the same width and each row after the first gets that spacing
 * above it.
 */
package com.evterel.component.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps between the cells of a grid with the given number of columns.
 */
public class EvaDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int space;

    public EvaDecoration(Context context, int spanCount) {
        this.spanCount = Math.max(1, spanCount);
        this.space = (int) (10 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view without an adapter position gets no offsets.
        if (position < 0) {
            return;
        }
        int column = position % spanCount;
        // Example with 3 columns and space 30: left/right are 0/20, 10/10 and 20/0, so each cell
        // gives up 20 px and every gap between cells is 30.
        outRect.left = column * space / spanCount;
        outRect.right = space - (column + 1) * space / spanCount;
        outRect.top = position < spanCount ? 0 : space;
    }
}
