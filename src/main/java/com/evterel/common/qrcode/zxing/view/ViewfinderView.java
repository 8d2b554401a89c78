/*
 * Draws a static scan overlay sized from the view. It has a centred square two thirds of the
 * shorter side, a dimmed area around it, blue corner marks and an optional hint line below the
 * frame. Nothing animates. setHint redraws with the new text, and a null hint draws no text.
 */
package com.evterel.common.qrcode.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The scan frame: a clear square with corner marks over a dimmed screen, and a hint below it.
 */
public class ViewfinderView extends View {

    /**
     * One paint is shared by all drawing steps, so each step sets its own style, colour and text
     * settings before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Recomputed in every onDraw, so the frame follows size changes.
     */
    private final Rect frame = new Rect();
    private String hint = "请从相册选择二维码图片";

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHint(String hint) {
        this.hint = hint;
        invalidate();
    }

    public String getHint() {
        return hint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Before layout the size is zero and there is nothing to place.
        if (width == 0 || height == 0) {
            return;
        }
        // For example, 1080x1920 gives side 720 and a frame from (180,600) to (900,1320).
        int side = Math.min(width, height) * 2 / 3;
        frame.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);

        paint.setStyle(Paint.Style.FILL);
        // Four rectangles cover everything except the frame in translucent black: the top band,
        // the left and right strips, and the bottom band.
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        float density = getResources().getDisplayMetrics().density;
        // Marks are 20dp long and 4dp thick, scaled by density; each corner is one horizontal and
        // one vertical bar.
        int corner = (int) (20 * density);
        int thick = (int) (4 * density);
        paint.setColor(0xFF1E88E5);
        canvas.drawRect(frame.left, frame.top, frame.left + corner, frame.top + thick, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + corner, paint);
        canvas.drawRect(frame.right - corner, frame.top, frame.right, frame.top + thick, paint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + corner, paint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + corner, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - corner, frame.left + thick, frame.bottom, paint);
        canvas.drawRect(frame.right - corner, frame.bottom - thick, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - thick, frame.bottom - corner, frame.right, frame.bottom, paint);

        if (hint != null) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(14 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            // The text is centred horizontally; y is its baseline, 32dp below the frame.
            canvas.drawText(hint, width / 2f, frame.bottom + 32 * density, paint);
        }
    }
}
