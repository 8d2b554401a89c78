/*
 * Holds the mark in starMark, which setStarMark, setMinMark and the touch handler clamp against
 * minMark and STAR_COUNT. onMeasure sizes the view to five 28dp stars with 10dp gaps plus padding,
 * and onDraw centres that row and paints each star filled or empty. onTouchEvent maps the touch x
 * to a whole star and notifies the listener only when the mark changes. buildStar refills one
 * shared Path for each star.
 */
package com.evterel.component.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evterel.component.R;

/**
 * Five stars the user taps or drags to give a whole-star mark, never below the minimum mark.
 */
public class RatingBar extends View {

    public interface OnStarChangeListener {
        void onStarChange(float mark);
    }

    private static final int STAR_COUNT = 5;

    /**
     * May hold a fraction when set through setStarMark; touches always store a whole number.
     */
    private float starMark;
    private int minMark;
    private OnStarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();
    private final int onColor;
    private final int offColor;
    private final int starSize;
    private final int starGap;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        starSize = (int) (28 * density);
        starGap = (int) (10 * density);
        onColor = ContextCompat.getColor(context, R.color.rating_star_on);
        offColor = ContextCompat.getColor(context, R.color.rating_star_off);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Raises the current mark when it is below the new minimum, without notifying the listener.
     */
    public void setMinMark(int minMark) {
        this.minMark = minMark;
        if (starMark < minMark) {
            starMark = minMark;
            invalidate();
        }
    }

    public void setStarMark(float mark) {
        // The upper bound is applied first and the minimum last; e.g. with minimum 1, a mark of 7
        // becomes 5 and a mark of 0 becomes 1.
        starMark = Math.max(minMark, Math.min(STAR_COUNT, mark));
        invalidate();
    }

    public float getStarMark() {
        return starMark;
    }

    public void setOnStarChangeListener(OnStarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With density 2: stars are 56px and gaps 20px, so width is 5*56+4*20=360 plus padding;
        // resolveSize lets an exact or smaller parent size win.
        int width = starSize * STAR_COUNT + starGap * (STAR_COUNT - 1) + getPaddingLeft() + getPaddingRight();
        int height = starSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Extra width beyond the star row is split evenly on both sides; when the view is
        // narrower, the row starts at the left padding.
        int left = getPaddingLeft() + Math.max(0, (getWidth() - getPaddingLeft() - getPaddingRight()
                - starSize * STAR_COUNT - starGap * (STAR_COUNT - 1)) / 2);
        for (int i = 0; i < STAR_COUNT; i++) {
            // A star is filled when its index is below the mark, so a mark of 2.5 fills three
            // stars (indices 0, 1, 2).
            paint.setColor(i < starMark ? onColor : offColor);
            buildStar(left + i * (starSize + starGap) + starSize / 2f, getPaddingTop() + starSize / 2f, starSize / 2f);
            canvas.drawPath(starPath, paint);
        }
    }

    private void buildStar(float cx, float cy, float radius) {
        starPath.reset();
        // The inner vertices sit at 0.4 of the outer radius, which forms the star's notches.
        float inner = radius * 0.4f;
        for (int i = 0; i < 10; i++) {
            // Ten vertices 36 degrees apart, starting straight up and alternating outer and inner
            // radius; y is subtracted because the canvas y axis points down.
            double angle = Math.PI / 2 + i * Math.PI / 5;
            float r = i % 2 == 0 ? radius : inner;
            float x = (float) (cx + r * Math.cos(angle));
            float y = (float) (cy - r * Math.sin(angle));
            if (i == 0) {
                starPath.moveTo(x, y);
            } else {
                starPath.lineTo(x, y);
            }
        }
        starPath.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Down, move and up all set the mark, so dragging updates it continuously; returning true
        // keeps the rest of the gesture coming to this view.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            int left = getPaddingLeft() + Math.max(0, (getWidth() - getPaddingLeft() - getPaddingRight()
                    - starSize * STAR_COUNT - starGap * (STAR_COUNT - 1)) / 2);
            // Each star plus its gap is one slot; e.g. with 56px stars, 20px gaps and x 100px past
            // the row start, 100/76 truncates to 1, giving mark 2. A touch up to one slot left of
            // the row truncates toward zero and gives mark 1.
            int mark = (int) ((event.getX() - left) / (starSize + starGap)) + 1;
            // The lower bound is never below 0, even if minMark is negative.
            mark = Math.max(Math.max(minMark, 0), Math.min(STAR_COUNT, mark));
            // The listener fires only on a change, so moving within one star does not repeat it.
            if (mark != starMark) {
                starMark = mark;
                invalidate();
                if (listener != null) {
                    listener.onStarChange(starMark);
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
