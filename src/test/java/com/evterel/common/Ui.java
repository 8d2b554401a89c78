package com.evterel.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;
import java.util.function.Predicate;

import testsupport.TestHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What a user does in these tests: read a screen's texts, tap what shows a text, answer the system. */
public final class Ui {

    private Ui() {
    }

    /** The texts shown in an activity's or dialog's window (or under a view), in layout order. */
    public static List<String> texts(Object screen) {
        List<String> out = new ArrayList<>();
        for (TextView v : shown(screen)) {
            out.add(v.getText().toString());
        }
        return out;
    }

    /** Taps the view showing text, or its nearest clickable parent. */
    public static void click(Object screen, String text) {
        for (View v : shown(screen)) {
            if (text.contentEquals(((TextView) v).getText())) {
                while (!v.isClickable() && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                v.performClick();
                return;
            }
        }
        fail("no \"" + text + "\" in " + texts(screen));
    }

    /** The next screen the app starts, waited for. */
    public static Intent next() {
        TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next screen, which must be the activity whose class name ends so. */
    public static Intent next(String activity) {
        Intent next = next();
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().endsWith(activity));
        return next;
    }

    /** The shown dialog that matches, waited for. */
    public static Dialog dialog(Predicate<Dialog> match) {
        Dialog[] found = new Dialog[1];
        TestHost.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                found[0] = d.isShowing() && match.test(d) ? d : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The system's permission request of the screen answered: all allowed, or all denied. */
    public static void answerPermissions(Activity screen, boolean allow) {
        TestHost.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        next();
        String[] names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, allow ? 0 : -1);
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        TestHost.waitFor(() -> true);
    }

    /** The TextViews with text under screen, its window laid out at phone size first. */
    private static List<TextView> shown(Object screen) {
        View root = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView()
                : screen instanceof Dialog ? ((Dialog) screen).getWindow().getDecorView() : (View) screen;
        int phone = View.MeasureSpec.EXACTLY;
        root.getRootView().measure(View.MeasureSpec.makeMeasureSpec(1080, phone), View.MeasureSpec.makeMeasureSpec(1920, phone));
        root.getRootView().layout(0, 0, 1080, 1920);
        List<TextView> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add((TextView) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
