package start;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.evterel.common.Ui;
import com.evterel.common.mvp.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import testsupport.TestHost;

import static org.robolectric.Shadows.shadowOf;

/** README "Start": the app started as its host does, printing the screen it ends on (mvn test -Dtest=StartApp). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.start();
        TestHost.locate(30.245853, 120.146290, "杭州市", "0571");
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A permission request is answered as granted only when an OK was actually tapped.
        if (tapOk()) {
            Ui.answerPermissions(screen, true);
        }
        // Lambdas need effectively final locals, and screen is reassigned below.
        Activity splash = screen;
        // Each poll taps any newly shown dialog before checking; this fails with an AssertionError
        // after 10 s.
        TestHost.waitFor(() -> {
            tapOk();
            return splash.isFinishing();
        });
        // Null means the splash launched nothing, so the splash itself is printed.
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next != null) {
            screen = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            Activity home = screen;
            // Waits until more than five texts are on screen, at most 10 s.
            TestHost.waitFor(() -> Ui.texts(home).size() > 5);
        }
        System.out.println("Activity: " + screen.getClass().getName());
        for (String text : Ui.texts(screen)) {
            System.out.println("  " + text);
        }
    }

    /** "OK" on the dialog the splash shows (permission explanation, device warnings), if any. */
    private static boolean tapOk() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so only a showing AlertDialog gets
        // clicked.
        if (d instanceof AlertDialog && d.isShowing()) {
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        }
        return false;
    }
}
