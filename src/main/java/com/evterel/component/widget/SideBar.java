/*
 * Draws a column of index letters and maps a finger's vertical position to one of them. onDraw and
 * letterAt use the same cell geometry: each cell's height is the view height divided by the letter
 * count, capped at 20dp, and the column is centred vertically, so a touch always resolves to the
 * letter drawn under it. choose holds the highlighted index, or -1 while no finger is down.
 * onTouchEvent updates it and notifies the listener and overlay only when the index changes, then
 * clears it on up or cancel. reSet swaps the letters and drops the highlight.
 */
package com.evterel.component.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evterel.component.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical letter index. Touching or dragging over it reports the letter under the finger and
 * shows it in the overlay TextView while the finger is down.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    /**
     * Default set of 26 capitals followed by "#"; reSet replaces the whole array.
     */
    private String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener listener;
    private TextView overlay;
    /**
     * Index into letters of the pressed cell, or -1. It must be reset whenever letters changes,
     * because an old index can exceed the new length.
     */
    private int choose = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int textColor;
    private final int pressedColor;
    private final int pressedBg;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textColor = ContextCompat.getColor(context, R.color.side_bar_text);
        pressedColor = ContextCompat.getColor(context, R.color.side_bar_text_pressed);
        pressedBg = ContextCompat.getColor(context, R.color.side_bar_pressed_bg);
        // Centre alignment makes the x passed to drawText the middle of the glyph, so width / 2
        // centres every letter horizontally.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The view that shows the touched letter in large print.
     */
    public void setTextView(TextView textView) {
        this.overlay = textView;
    }

    /**
     * Replaces the letters (empty entries are skipped).
     */
    public void reSet(String[] newLetters) {
        List<String> list = new ArrayList<>();
        if (newLetters != null) {
            for (String letter : newLetters) {
                // Null and whitespace-only entries are dropped, and the rest are trimmed: {" A",
                // "", null, "B "} becomes {"A", "B"}. A null array leaves letters empty, and then
                // onDraw draws nothing and letterAt returns -1.
                if (letter != null && letter.trim().length() > 0) {
                    list.add(letter.trim());
                }
            }
        }
        letters = list.toArray(new String[0]);
        // Cleared so a highlight index from the old array cannot point past the end of the new
        // one.
        choose = -1;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.length == 0) {
            return;
        }
        if (choose >= 0) {
            // Tints the whole bar while a finger is down.
            canvas.drawColor(pressedBg);
        }
        int width = getWidth();
        // With density 3 the cap is 60px. For a height of 800 and 27 letters, 800/27 ≈ 29.6, so
        // cell = 29.6 and top = 0. For a height of 2000, 2000/27 ≈ 74 is capped to 60, the column
        // is 1620 tall, and top = (2000 - 1620) / 2 = 190.
        float cell = Math.min((float) getHeight() / letters.length,
                20 * getResources().getDisplayMetrics().density);
        float top = (getHeight() - cell * letters.length) / 2f;
        // Text takes 70% of the cell height, but never more than 13sp.
        paint.setTextSize(Math.min(cell * 0.7f, 13 * getResources().getDisplayMetrics().scaledDensity));
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == choose ? pressedColor : textColor);
            paint.setTypeface(i == choose ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // ascent is negative, so subtracting half of (descent + ascent) moves the baseline
            // down far enough to centre the glyph on the cell's midline.
            float y = top + cell * i + cell / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(letters[i], width / 2f, y, paint);
        }
    }

    /**
     * Repeats onDraw's cell and top arithmetic exactly; if either changes alone, touches stop
     * matching the drawn letters.
     */
    private int letterAt(float y) {
        if (letters.length == 0) {
            return -1;
        }
        float cell = Math.min((float) getHeight() / letters.length,
                20 * getResources().getDisplayMetrics().density);
        float top = (getHeight() - cell * letters.length) / 2f;
        // Positions above or below the column are clamped to the first or last letter. With top
        // 190 and cell 60, y = 100 gives (100 - 190) / 60 = -1.5, which truncates to -1 and clamps
        // to 0.
        int index = (int) ((y - top) / cell);
        return Math.max(0, Math.min(letters.length - 1, index));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Ends the press: clears the highlight and hides the overlay; no listener call is made.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            if (overlay != null) {
                overlay.setVisibility(INVISIBLE);
            }
            invalidate();
            return true;
        }
        int index = letterAt(event.getY());
        // Fires only when the finger enters a different cell, so dragging within one letter does
        // not repeat the callback.
        if (index >= 0 && index != choose) {
            choose = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(letters[index]);
            }
            if (overlay != null) {
                overlay.setText(letters[index]);
                overlay.setVisibility(VISIBLE);
            }
            invalidate();
        }
        // Returning true for every event, including ACTION_DOWN, keeps the following moves coming
        // to this view.
        return true;
    }
}
