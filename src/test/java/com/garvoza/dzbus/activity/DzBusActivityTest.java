/*
 * Robolectric tests drive the custom bus home screen, DzBusActivity, and judge it by the intents
 * it starts, its toasts and dialogs, and the requests that reach the Backend. Each test starts the
 * backend in setUp and may log in a phone number first. It then opens the home through home(),
 * which waits until the line list holds three items. The pick helper opens the city picker from
 * the header and answers it; picker and cities open and read SelectStationActivity on its own. The
 * fields home and lines are set only by home(), so pick and every row lookup on lines must come
 * after it.
 */
package com.garvoza.dzbus.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.evterel.common.activity.LoginActivity;
import com.evterel.common.entity.Station;
import com.garvoza.dzbus.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import backend.Backend;
import testsupport.TestHost;

import static com.garvoza.dzbus.Dz.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The custom bus home: hot lines, the search header with its city picker, all lines, the unfinished-order prompt. */
@RunWith(RobolectricTestRunner.class)
public class DzBusActivityTest {

    @After
    public void closeScreens() {
        // JUnit runs this after each test, whether the test passed or failed.
        TestHost.closeScreens();
    }

    /**
     * Comes from TestHost.start in setUp for each test; allLinesCollectOnTap compares the requests
     * recorded on it.
     */
    private Backend backend;
    /**
     * Null until home() runs; pick and the tests' header lookups read it through shadowOf(home).
     */
    private DzBusActivity home;
    private RecyclerView lines;

    @Before
    public void setUp() {
        // Runs before every test, so each test starts with the Backend that TestHost.start
        // returns.
        backend = TestHost.start();
    }

    @Test
    public void guestSeesHotLinesButMustLogIn() {
        // No login happens first, so the home screen is seen as a guest.
        home();
        View row = row(lines, 1);
        assertEquals("杭州市-宁波市", text(row, R.id.tv_start_place) + "-" + text(row, R.id.tv_end_place));
        View header = row(lines, 0);
        // Four targets: the header's start picker, its day button, its all-lines icon and the hot
        // line row itself. Each one must send the guest to LoginActivity.
        for (View v : new View[]{header.findViewById(R.id.ly_start), header.findViewById(R.id.tv_after_day),
                header.findViewById(R.id.img_to_all_line), row}) {
            v.performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop
            // checks only the intent from its own tap.
            assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void headerQueriesPickedCitiesOnTheDay() {
        TestHost.login("13800002101");
        home();
        // The end city is tapped before any start city is chosen, which must give a toast and not
        // open the picker.
        row(lines, 0).findViewById(R.id.ly_end).performClick();
        assertEquals("请先选择起点", ShadowToast.getTextOfLatestToast());
        // The start picker is asked with flag 2. The end picker below gets flag 3 and the start's
        // code 0571, so that it can list the cities reachable from 杭州市.
        assertEquals(2, pick(R.id.ly_start, "杭州市", "0571").getIntExtra("flag", 0));
        Intent ask = pick(R.id.ly_end, "宁波市", "0574");
        assertEquals("3 0571", ask.getIntExtra("flag", 0) + " " + ask.getStringExtra("cityCode"));
        View header = row(lines, 0);
        // After two taps on the day button, the query below carries day(2).
        header.findViewById(R.id.tv_after_day).performClick();
        header.findViewById(R.id.tv_after_day).performClick();
        header.findViewById(R.id.btn_query_bus).performClick();
        Intent query = shadowOf(home).getNextStartedActivity();
        assertEquals(QueryStationActivity.class.getName(), query.getComponent().getClassName());
        assertEquals(day(2) + " 0574", query.getStringExtra("day") + " " + ((Station) query.getSerializableExtra("endStation")).cityCode);

        // Picking a new start city empties the chosen end and makes the query button unclickable.
        pick(R.id.ly_start, "绍兴市", "0575");
        assertEquals("", text(row(lines, 0), R.id.tv_end_place));
        assertFalse(row(lines, 0).findViewById(R.id.btn_query_bus).isClickable());

        row(lines, 2).performClick();
        query = shadowOf(home).getNextStartedActivity();
        assertEquals("22 " + day(0), query.getLongExtra("id", -1) + " " + query.getStringExtra("day"));
    }

    @Test
    public void cityPickerByLetterAndInitials() {
        // The picker is built straight from an intent, with no home screen; flag 2 asks for
        // departure cities.
        SelectStationActivity from = picker(new Intent().putExtra("flag", 2));
        assertEquals("请选择您的出发城市", text(from, R.id.hint));
        // In cities() output a letter follows a name only where that city's tag is shown, so here
        // each of the three cities heads its own group.
        assertEquals("杭州市 H|宁波市 N|绍兴市 S", cities(from));
        View bar = from.findViewById(R.id.side_bar);
        // The arguments are downTime 0, eventTime 0, ACTION_DOWN, x 5, y bar height minus 1 and
        // metaState 0. Pressing the bottom pixel of the side bar selects the last letter, S, which
        // the overlay then shows.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() - 1, 0));
        assertEquals("S", text(from, R.id.dialog));
        ((EditText) from.findViewById(R.id.edit_station)).setText("sx");
        // Typing the initials "sx" narrows the list to 绍兴市 alone.
        assertEquals("绍兴市 S", cities(from));
        row(list(from, R.id.swipe_recycler_view), 0).performClick();
        assertEquals("0575", ((Station) shadowOf(from).getResultIntent().getSerializableExtra("station")).cityCode);

        SelectStationActivity to = picker(new Intent().putExtra("flag", 3).putExtra("cityCode", "0571").putExtra("name", "杭州市"));
        assertEquals("杭州市可到达的城市", text(to, R.id.hint));
        // 上海市 has no tag shown because it follows 绍兴市 in the same S group.
        assertEquals("宁波市 N|绍兴市 S|上海市", cities(to));
    }

    @Test
    public void unfinishedOrderLeadsToPayment() {
        TestHost.login("13800002102");
        // One unpaid seat is booked before the home opens, so the home must find an unfinished
        // order.
        long orderId = book(run(11, 12, day(1), "08:30"), 1);
        ActivityController<DzBusActivity> c = home();
        // The prompt is not showing yet when setup() returns, so the test polls for it.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("检测到未完成的订单", ((TextView) first.findViewById(android.R.id.message)).getText().toString());
        // Pausing and resuming must raise a new prompt, which is a different dialog from first.
        c.pause().resume();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != first);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        frames();
        // Dismissing the second prompt must leave no prompt showing, including the first one.
        assertFalse(first.isShowing() || second.isShowing());

        c.pause().resume();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != second);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames();
        Intent pay = shadowOf(home).getNextStartedActivity();
        // The payment screen gets type 1 and the booked order's id.
        assertEquals(DZBusConfirmOrderActivity.class.getName() + " 1 " + orderId, pay.getComponent().getClassName() + " "
                + pay.getIntExtra("type", 0) + " " + pay.getLongExtra("order_id", 0));
        // The home finishes itself once it has handed over to payment.
        assertTrue(home.isFinishing());
    }

    @Test
    public void allLinesCollectOnTap() {
        TestHost.login("13800002103");
        home();
        row(lines, 0).findViewById(R.id.img_to_all_line).performClick();
        // open starts the screen that the home's last intent names.
        AllLineActivity all = open(shadowOf(home).getNextStartedActivity());
        RecyclerView collect = list(all, R.id.recy_airport_line);
        // The collect list is filled asynchronously; three lines are expected.
        TestHost.waitFor(() -> collect.getAdapter().getItemCount() == 3);
        assertEquals("杭州-上海（武林广场-上海虹桥站）", text(row(collect, 1), R.id.tv_place));
        assertEquals(R.mipmap.c_zan_empty, icon(row(collect, 1), R.id.img_zan));
        row(collect, 1).performClick();
        // The first tap turns the empty thumb icon full once the backend answers.
        TestHost.waitFor(() -> icon(row(collect, 1), R.id.img_zan) == R.mipmap.c_zan_full);
        Object update = backend.lastRequest("api/v1/bus/country/passenger/line_collect/update");
        row(collect, 1).performClick();
        frames();
        // A second tap on a line already collected sends no new update, so the last recorded
        // request is still the same object.
        assertSame(update, backend.lastRequest("api/v1/bus/country/passenger/line_collect/update"));
    }

    private ActivityController<DzBusActivity> home() {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<DzBusActivity> c = Robolectric.buildActivity(DzBusActivity.class).setup();
        home = c.get();
        lines = list(home, R.id.recy_airport_line);
        // Callers rely on three lines being present: header row 0, then rows 1 and 2.
        TestHost.waitFor(() -> lines.getAdapter().getItemCount() == 3);
        // The controller is returned so that tests can pause and resume the screen.
        return c;
    }

    /** Taps a header end and answers the city picker with the city; the picker's intent. */
    private Intent pick(int end, String name, String cityCode) {
        row(lines, 0).findViewById(end).performClick();
        // The intent is started for a result, so the answer below is delivered to the home's
        // onActivityResult with the matching request code.
        ShadowActivity.IntentForResult ask = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SelectStationActivity.class.getName(), ask.intent.getComponent().getClassName());
        shadowOf(home).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("station", city(name, cityCode)));
        // The name must show on the header end that was tapped: tv_start_place for ly_start,
        // otherwise tv_end_place.
        assertEquals(name, text(row(lines, 0), end == R.id.ly_start ? R.id.tv_start_place : R.id.tv_end_place));
        return ask.intent;
    }

    private static SelectStationActivity picker(Intent intent) {
        SelectStationActivity picker = Robolectric.buildActivity(SelectStationActivity.class, intent).setup().get();
        // Waits until the picker has loaded three cities, which both picker tests expect.
        TestHost.waitFor(() -> list(picker, R.id.swipe_recycler_view).getAdapter().getItemCount() == 3);
        return picker;
    }

    /** Each city's name, with its letter where the city heads a letter group. */
    private static String cities(SelectStationActivity picker) {
        RecyclerView list = list(picker, R.id.swipe_recycler_view);
        // Each entry starts with "|", and substring(1) drops the first one; this needs at least
        // one row.
        String s = "";
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // isShown is true only when the tag view and all its ancestors are visible, so hidden
            // tags add nothing.
            s += "|" + text(row, R.id.name_tv) + (row.findViewById(R.id.tag_tv).isShown() ? " " + text(row, R.id.tag_tv) : "");
        }
        return s.substring(1);
    }
}
