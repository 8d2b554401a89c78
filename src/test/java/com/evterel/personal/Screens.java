package com.evterel.personal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evterel.common.mvp.home.HomeActivity;
import com.evterel.component.app.XApp;
import com.evterel.component.widget.SwipeRecyclerView;
import com.evterel.personal.model.ImageUploadModel;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.PersenalServiceEndpoints;
import backend.State;
import testsupport.TestHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the personal tests share: a signed-in passenger, the screens as the user opens them, list rows. */
public abstract class Screens {

    protected Backend backend;
    protected State.Passenger passenger;
    protected PersenalServiceEndpoints.Data personal;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void signIn() {
        backend = TestHost.start();
        passenger = TestHost.login(String.format("137%08d", (int) (Math.random() * 1e8)));
        personal = PersenalServiceEndpoints.data(backend);
        // the storage host the start would set: here the stand-in's upload
        ImageUploadModel.UPLOAD_URL = backend.url() + PersenalServiceEndpoints.UPLOAD_PATH;
    }

    /**
     * Closes the screens this test opened, so none stays registered for events (EventBus,
     * ActManager) that later tests cause.
     */
    @After
    public void closeScreens() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        TestHost.closeScreens();
    }

    /** The home screen once it has shown its businesses, with this drawer entry tapped: the screen that opens. */
    protected <T extends Activity> T fromDrawer(int entryId) {
        Activity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        TestHost.waitFor(() -> XApp.getMyPreferences().contains("homeList"));
        home.findViewById(entryId).performClick();
        return next(home);
    }

    /** Builds the activity that the given one started, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) {
        TestHost.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return (T) start(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            opened.add(controller);
            return (T) controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The list (a RecyclerView or the app's SwipeRecyclerView) laid out once it holds minRows rows. */
    protected static RecyclerView list(View view, int minRows) {
        RecyclerView rv = view instanceof SwipeRecyclerView ? ((SwipeRecyclerView) view).getRecyclerView() : (RecyclerView) view;
        TestHost.waitFor(() -> rv.getAdapter().getItemCount() >= minRows);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv;
    }

    protected static RecyclerView list(Activity a, int minRows) {
        return list(a.findViewById(R.id.recyclerView), minRows);
    }

    protected static View row(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void awaitToast(String text) {
        TestHost.waitFor(() -> text.equals(toast()));
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Answers the gallery the screen opened with a picture file; returns the file's bytes. */
    protected static byte[] pickPhoto(Activity a) throws IOException {
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File file = new File(a.getCacheDir(), "photo" + System.nanoTime() + ".png");
        byte[] bytes = ("PNG " + file.getName()).getBytes();
        Files.write(file.toPath(), bytes);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return bytes;
    }

    /** Waits until the screen holds what it fetched into the field (nothing the user sees tells it). */
    protected static void awaitField(Object screen, String field) {
        TestHost.waitFor(() -> {
            try {
                Field f = screen.getClass().getDeclaredField(field);
                f.setAccessible(true);
                return f.get(screen) != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }
}
