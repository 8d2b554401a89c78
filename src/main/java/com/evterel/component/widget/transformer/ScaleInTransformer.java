/*
 * Shrinks pages toward mMinScale as they move away from the center, on top of the base class's
 * delegate. For positions in [-1, 1] the scale changes linearly, from 1 at the center to mMinScale
 * at either edge, while the horizontal pivot slides toward the page's outer side. Pages further
 * left than -1 stay at mMinScale, with the pivot on their right edge.
 */
package com.evterel.component.widget.transformer;

import android.view.View;

public class ScaleInTransformer extends BasePageTransformer {

    private float mMinScale = 0.7f;


    @Override
    protected void pageTransform(View page, float position) {
        float pageWidth = page.getWidth();
        float pageHeight = page.getHeight();
        page.setPivotY(pageHeight * 0.5f);

        float pivotX = pageWidth * 0.5f;
        page.setPivotX(pivotX);
        if (position < -1.0f) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            page.setScaleX(mMinScale);
            page.setScaleY(mMinScale);
            page.setPivotX(pageWidth);
        } else if (position <= 1.0f) { // [-1,1]
            /*
             a页滑动至b页 ； a页从 0.0 ~ -1 ；b页从1 ~ 0.0
             pivotX: a页的缩放基准点view.getWidth() * 0.5 ~ view.getWidth()
             pivotX: b页的缩放基准点0 ~ view.getWidth() * 0.5
             scale: a页从1 ~ mMinScale, b页从mMinScale ~ 1
             */
            if (position < 0){
                // The scale is linear in position: at -0.5 with mMinScale 0.7 this gives 0.5 × 0.3
                // + 0.7 = 0.85, and at -1 it is exactly mMinScale.
                float scale = (1.0f + position) * (1 - mMinScale) + mMinScale ;
                page.setScaleX(scale);
                page.setScaleY(scale);
                // As position goes from 0 to -1, the pivot moves from the center to the right
                // edge; at -0.5 it sits at 0.5 + 0.25 = 0.75 of the width.
                pivotX = pageWidth * (DEFAULT_CENTER + DEFAULT_CENTER * (-position));
            }else {
                // As position goes from 0 to 1, the pivot moves from the center to the left edge;
                // at 0.5 it sits at 0.5 × 0.5 = 0.25 of the width.
                pivotX = pageWidth * (DEFAULT_CENTER * ( 1 - position ));
                float scale = (1.0f -position) * (1 - mMinScale) + mMinScale ;
                page.setScaleX(scale);
                page.setScaleY(scale);
            }
            page.setPivotX(pivotX);

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            page.setScaleY(mMinScale);
            page.setScaleX(0);
            page.setPivotX(mMinScale);
        }
    }
}
