/*
 * Reserves a strip of size pixels on the right and bottom of each item and paints it in
 * zc_divider, so neighbouring cells meet with a line between them.
 */
package com.quanora.zhuanche.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quanora.zhuanche.R;

/**
 * Thin lines between the cells of a grid: each cell keeps a line to its right and below.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int size;

    public DividerItemDecoration(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.zc_divider));
        // One dp rounded down but never below one pixel: density 2.75 gives 2 and density 0.75
        // gives 1.
        size = Math.max(1, (int) context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Left and top stay 0; the right and bottom offsets leave the room that onDraw fills.
        outRect.set(0, 0, size, size);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The right strip runs size pixels past the bottom, so it also covers the corner where
            // it meets the bottom strip.
            c.drawRect(child.getRight(), child.getTop(), child.getRight() + size,
                    child.getBottom() + size, paint);
            c.drawRect(child.getLeft(), child.getBottom(), child.getRight(),
                    child.getBottom() + size, paint);
        }
    }
}
