/*
 * A link movement method that tells short taps from long presses on MyClickSpan text by timing the
 * gap between ACTION_DOWN and ACTION_UP. On down it records the time, clears the click tags on the
 * TextView and remembers the span under the finger. On up it finds the span under the finger
 * again. It calls onClick if the press was shorter than the system long-press timeout, and
 * onLongClick otherwise. The press time and the remembered span are instance fields, so every
 * TextView that uses the single instance from getInstance shares them.
 */
package com.garvoza.pinche;

import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

public class MyLinkMovementMethod extends LinkMovementMethod {

    private long downTime;
    private static LinkMovementMethod sInstance;
    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new MyLinkMovementMethod();

        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            downTime = System.currentTimeMillis();

            MyClickSpan[] links = getMyClickSpans(widget, buffer, event);
            // Both tags are cleared on every down, so a tag left over from an earlier gesture
            // can't trigger a long click.
            widget.setTag(R.id.long_click_id, null);
            widget.setTag(R.id.click_id, null);
            if (links.length != 0) {
                cacheLongClick = links[0];
                widget.setTag(R.id.long_click_id, true);
            }
        }

        if (action == MotionEvent.ACTION_UP) {
            long upTime = System.currentTimeMillis() - downTime;

            MyClickSpan[] links = getMyClickSpans(widget, buffer, event);

            if (links.length != 0) {
                // For example, with a long-press timeout of 500 ms, a 300 ms press counts as a
                // click and a 700 ms press counts as a long click.
                if (upTime < ViewConfiguration.getLongPressTimeout()) {
                    widget.setTag(R.id.click_id, true);
                    links[0].onClick(widget);
                } else if (widget.getTag(R.id.long_click_id) != null && (boolean) widget.getTag(R.id.long_click_id)) {
                    links[0].onLongClick(widget);
                }
                // A transparent background span is laid over the range of the touched span; each
                // up over a span adds one more such span to the buffer.
                buffer.setSpan(new BackgroundColorSpan(Color.TRANSPARENT),
                        buffer.getSpanStart(links[0]),
                        buffer.getSpanEnd(links[0]),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (widget.getTag(R.id.long_click_id) != null && (boolean) widget.getTag(R.id.long_click_id)) {
                if (upTime >= ViewConfiguration.getLongPressTimeout()) {
                    if (cacheLongClick != null)
                        cacheLongClick.onLongClick(widget);
                }
            }
        }

        // True is returned for every event and super.onTouchEvent is never called, so the stock
        // link handling never runs.
        return true;
    }

    private MyClickSpan cacheLongClick;

    /**
     * Maps the touch to a character offset: padding is subtracted to get text coordinates, scroll
     * is added to get content coordinates, and then the line and the horizontal offset are chosen.
     */
    private MyClickSpan[] getMyClickSpans(TextView widget, Spannable buffer, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        // A zero-width range returns the spans that cover that offset, or an empty array when
        // there are none.
        MyClickSpan[] links = buffer.getSpans(off, off, MyClickSpan.class);

        return links;
    }
}
