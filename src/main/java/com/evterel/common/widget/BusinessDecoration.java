/*
 * Spreads a fixed 8dp gap across the columns of a grid, so the outer edges and the gaps between
 * tiles all get the same space.
 */
package com.evterel.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps around the tiles of a grid with spanCount columns.
 */
public class BusinessDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int space;

    public BusinessDecoration(Context context, int spanCount) {
        this.spanCount = spanCount;
        this.space = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views without an adapter position (NO_POSITION, -1) keep their offsets untouched.
        if (position < 0) {
            return;
        }
        // Left shrinks and right grows with the column, so a right offset plus the next left
        // offset sums to space. With spanCount 3 and space 24, columns get left/right of 24/8,
        // 16/16 and 8/24.
        int column = position % spanCount;
        outRect.left = space - column * space / spanCount;
        outRect.right = (column + 1) * space / spanCount;
        // Only the first row gets a top gap and every row gets a bottom one, so rows are separated
        // by exactly space.
        if (position < spanCount) {
            outRect.top = space;
        }
        outRect.bottom = space;
    }
}
