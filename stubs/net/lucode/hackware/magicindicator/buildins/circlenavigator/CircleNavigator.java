// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator): a row of circles, one per
// page; the selected page's circle is filled, the others are outlined.
package net.lucode.hackware.magicindicator.buildins.circlenavigator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import net.lucode.hackware.magicindicator.abs.IPagerNavigator;

public class CircleNavigator extends View implements IPagerNavigator {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private final int spacing;
    private final int strokeWidth;
    private int circleCount;
    private int circleColor = Color.LTGRAY;
    private int currentIndex;

    public CircleNavigator(Context context) {
        super(context);
        // Radius, spacing and stroke width are fixed at 3, 8 and 1 dp here; the library lets each
        // be set.
        float density = context.getResources().getDisplayMetrics().density;
        radius = (int) (3 * density + 0.5f);
        spacing = (int) (8 * density + 0.5f);
        strokeWidth = Math.max(1, (int) (density + 0.5f));
    }

    public void setCircleCount(int count) {
        circleCount = count;
        if (currentIndex >= count) {
            currentIndex = 0;
        }
        requestLayout();
        invalidate();
    }

    public int getCircleCount() {
        return circleCount;
    }

    public void setCircleColor(int color) {
        circleColor = color;
        invalidate();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = circleCount <= 0 ? 0
                : circleCount * radius * 2 + (circleCount - 1) * spacing + strokeWidth * 2;
        int height = radius * 2 + strokeWidth * 2;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int total = circleCount * radius * 2 + Math.max(0, circleCount - 1) * spacing;
        float x = (getWidth() - total) / 2f + radius;
        float y = getHeight() / 2f;
        paint.setColor(circleColor);
        paint.setStrokeWidth(strokeWidth);
        for (int i = 0; i < circleCount; i++) {
            paint.setStyle(i == currentIndex ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x, y, radius, paint);
            x += radius * 2 + spacing;
        }
    }

    /**
     * Empty here, so the filled circle only moves on onPageSelected; the library's navigator can
     * slide it along with the scroll.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (circleCount > 0) {
            currentIndex = position % circleCount;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
