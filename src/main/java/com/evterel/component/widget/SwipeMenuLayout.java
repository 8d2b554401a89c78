/*
 * Lays out the first child as the row's content and the other visible children side by side just
 * past the right edge. It reveals them by scrolling the whole layout horizontally between 0 and
 * menuWidth. onMeasure computes menuWidth, and the drag clamp and the release settle both read it,
 * so the scroll range follows the current menu sizes. A horizontal drag is picked up in
 * onInterceptTouchEvent, when a child took the down, or in onTouchEvent, when none did, and is
 * followed with scrollTo. On release a ValueAnimator settles the row fully open or closed. Each
 * new down, settle or disable cancels any running animation first, so at most one runs at a time.
 */
package com.evterel.component.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A list row that slides left to reveal menu buttons. The first child is the content and fills
 * the row; the other children are the menu, laid out to its right. When swiping is disabled the
 * row stays closed.
 */
public class SwipeMenuLayout extends ViewGroup {

    /**
     * Minimum horizontal travel in pixels before a move counts as a swipe, so taps and small
     * jitters still reach the children.
     */
    private final int touchSlop;
    private boolean swipeEnable = true;
    /**
     * Sum of the visible menu children's widths plus horizontal margins, which is the largest
     * allowed scrollX.
     */
    private int menuWidth;
    /**
     * downX and downY mark where the gesture began and decide whether it is a swipe; lastX is the
     * previous move's x and drives incremental scrolling.
     */
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;
    private ValueAnimator animator;

    public SwipeMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnable(boolean enable) {
        swipeEnable = enable;
        // The running animation is cancelled first; otherwise its next frame would scroll the row
        // away from 0 again.
        if (!enable) {
            cancelAnimation();
            scrollTo(0, 0);
        }
    }

    /**
     * Slides the menu closed.
     */
    public void smoothClose() {
        smoothScrollTo(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentHeight = 0;
        // Reset because the loop below adds to it on every measure pass.
        menuWidth = 0;
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            measureChildWithMargins(content, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            contentHeight = content.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Under UNSPECIFIED the spec size carries no meaning, so the row takes the content's
            // width plus margins instead.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                width = content.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            }
        }
        int height = contentHeight + getPaddingTop() + getPaddingBottom();
        // An exact height from the parent wins; otherwise the row is as tall as the content plus
        // padding.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        // Every menu child is forced to the row's inner height, so the buttons fill the row
        // vertically.
        int menuHeightSpec = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            if (menu.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) menu.getLayoutParams();
            // A fixed lp.width is used exactly. match_parent and wrap_content are negative, so
            // those children are measured at their natural width. For example, two 80px buttons
            // with no margins give menuWidth 160.
            int widthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            menu.measure(widthSpec, menuHeightSpec);
            menuWidth += menu.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        int left = getPaddingLeft();
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            content.layout(left + lp.leftMargin, top + lp.topMargin,
                    left + lp.leftMargin + content.getMeasuredWidth(), top + lp.topMargin + content.getMeasuredHeight());
        }
        // The menus start at the right inner edge, outside the visible area. For a width of 1080
        // and two 80px menus they sit at 1080–1160 and 1160–1240, and scrollX 160 brings them to
        // 920–1080 on screen.
        int x = r - l - getPaddingRight();
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            if (menu.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) menu.getLayoutParams();
            x += lp.leftMargin;
            menu.layout(x, top, x + menu.getMeasuredWidth(), top + menu.getMeasuredHeight());
            x += menu.getMeasuredWidth() + lp.rightMargin;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled the row never intercepts, so children receive every event.
        if (!swipeEnable) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // Cancelling here lets a finger catch a row that is still settling, at its current
                // offset.
                cancelAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // A move counts as a swipe only past the slop and only when it is more horizontal
                // than vertical, so vertical list scrolling passes through.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    lastX = ev.getX();
                    // Stops the enclosing list from intercepting the rest of the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Returning true sends ACTION_CANCEL to the child and routes later events to
                    // onTouchEvent with dragging already true.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap on the content while the menu is open only closes the menu.
                if (getScrollX() > 0 && ev.getX() < getWidth() - getScrollX()) {
                    // On screen the content spans x from 0 to getWidth() - getScrollX(). With a
                    // width of 1080 and scrollX 160, an up at x < 920 closes the menu, and
                    // intercepting it cancels the child's click.
                    smoothClose();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnable) {
            // Disabled rows fall back to plain View touch handling.
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // Claims the down so that later moves arrive here when no child consumed it; here
                // only horizontal distance is checked before dragging starts.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    // Moving the finger left raises scrollX by the same amount. With scrollX 40,
                    // lastX 500 and x 470 the target is 70, clamped to the range [0, menuWidth].
                    int target = (int) (getScrollX() + lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(menuWidth, target)), 0);
                }
                // Updated on every move, so the step taken when dragging begins covers only the
                // latest movement, not the whole slop distance.
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Settles open when more than half is revealed. With menuWidth 160, scrollX 81
                // opens and 80 closes; an odd width such as 161 halves to 80 by integer division.
                smoothScrollTo(getScrollX() > menuWidth / 2 ? menuWidth : 0);
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    /**
     * Animates scrollX from its current value to x over 200ms, cancelling any earlier animation.
     * It does nothing if the row is already at x.
     */
    private void smoothScrollTo(int x) {
        cancelAnimation();
        if (getScrollX() == x) {
            return;
        }
        animator = ValueAnimator.ofInt(getScrollX(), x);
        animator.setDuration(200);
        // ofInt yields Integer values, which are unboxed and applied as scroll offsets on each
        // frame.
        animator.addUpdateListener(animation -> scrollTo((Integer) animation.getAnimatedValue(), 0));
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the row's width and wrap their height.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Rejecting other params makes addView convert them through generateLayoutParams(p), so
        // the MarginLayoutParams casts in onMeasure and onLayout always succeed.
        return p instanceof MarginLayoutParams;
    }
}
