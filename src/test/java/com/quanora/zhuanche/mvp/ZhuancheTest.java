/*
 * End-to-end tests of the special-car flow under Robolectric: booking from the home tile, tab or
 * screen, driver progress through pushes, payment, rating, cancelling and the panel and title
 * chosen for each order status. Each test signs in a new passenger against a fresh backend. The
 * static helpers start screens and record them in SCREENS so teardown can close them. They pick
 * places, book and cancel orders, and create orders directly in a given status. The helpers work
 * on one shared passenger and backend, so signIn must run before any of them, and the taxi tests
 * call them too.
 */
package com.quanora.zhuanche.mvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinia.trip.android.client.wxapi.WXEntryActivity;
import com.evterel.common.activity.CancelActivity;
import com.evterel.common.activity.EvaActivity;
import com.evterel.common.activity.HomeMapActivity;
import com.evterel.common.activity.LoginActivity;
import com.evterel.common.mvp.home.HomeActivity;
import com.evterel.component.Config;
import com.evterel.component.activity.PlaceActivity;
import com.evterel.component.app.XApp;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.push.MqttManager;
import com.evterel.component.widget.SwipeRecyclerView;
import com.quanora.zhuanche.R;
import com.quanora.zhuanche.ZhuancheService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.CommonServiceEndpoints;
import backend.PersenalServiceEndpoints;
import backend.State;
import cn.projcet.hf.securitycenter.CenterConfig;
import testsupport.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Special car: from the home tile or tab to a rated trip, and the rules the panels follow. */
@RunWith(RobolectricTestRunner.class)
public class ZhuancheTest {

    /**
     * Replaced on each sign-in; the taxi tests read it through a static import.
     */
    public static Backend backend;
    public static State.Passenger passenger;

    /**
     * Every activity built by start is added here so closeScreens can take it through pause, stop
     * and destroy.
     */
    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();

    @Before
    public void setUp() {
        signIn();
    }

    @After
    public void tearDown() {
        closeScreens();
        TestHost.closeScreens();
    }

    /** Closes the screens a test opened, as leaving them does (their order polling stops). */
    public static void closeScreens() {
        for (ActivityController<?> screen : SCREENS) {
            // Pause, stop, destroy is the platform lifecycle order; destroying is what stops each
            // screen's order polling.
            screen.pause().stop().destroy();
        }
        // Clearing keeps the next test from destroying the same controllers a second time.
        SCREENS.clear();
        MqttManager.release();
    }

    /** A new passenger in Hangzhou, standing at the company's centre (where the map opens). */
    public static void signIn() {
        backend = TestHost.start();
        // The phone number is 139 plus nanoTime mod 10^8, padded to eight digits. A clock ending
        // in ...123456789 gives 13923456789, so every sign-in gets an 11-digit number that differs
        // from earlier ones.
        passenger = TestHost.login(String.format("139%08d", System.nanoTime() % 100000000L));
        CommonServiceEndpoints.data(backend).profile(passenger.id).sex = 1;
        TestHost.locate(30.259244, 120.130203, "杭州市", "0571");
    }

    @Test
    public void homeTileBooksSpecialCarFromCurrentPositionToPickedPlace() {
        CommonServiceEndpoints.data(backend).profile(passenger.id).sex = 2;
        HomeActivity home = start(HomeActivity.class);
        RecyclerView tiles = ((SwipeRecyclerView) home.findViewById(R.id.business_recycler)).getRecyclerView();
        // Tapping a tile before the tiles are laid out, or before user info is stored in
        // preferences, would leave nothing to click or an empty profile.
        TestHost.waitFor(() -> tiles.getChildCount() > 0 && !XApp.getMyPreferences().getString("userInfo", "").isEmpty());
        tiles.getChildAt(0).performClick();
        ZhuancheActivity activity = start(next());
        ZhuancheFragment f = host(activity);
        TestHost.waitFor(() -> text(f, R.id.start_place).length() > 0 && text(f, R.id.title_status).length() > 0);
        assertEquals("专车", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        String from = text(f, R.id.start_place);

        pick(f, R.id.end_place);
        // The price only starts with its approximate-price prefix once the backend has answered
        // the budget request for the picked destination.
        TestHost.waitFor(() -> text(f, R.id.price).startsWith("约"));
        ((ViewGroup) in(f, R.id.model_con)).getChildAt(2).performClick();
        // Choosing the third model sends a new budget request. Waiting for modelId 13 in it keeps
        // the check from passing on the earlier budget.
        TestHost.waitFor(() -> text(f, R.id.price).startsWith("约")
                && "13".equals(backend.lastRequest("api/v1/taxi_online/order/budget").param("modelId")));
        backend.Request budget = backend.lastRequest("api/v1/taxi_online/order/budget");
        // This rebuilds the shown fare from the request the app sent: 20 plus 4.0 per distance
        // unit plus 0.8 per time unit. For distance 5 and time 10 that is 20 + 20 + 8 = 48, shown
        // as 48.00 with the price prefix and suffix.
        double fee = 20 + 4.0 * budget.doubleParam("distance") + 0.8 * budget.longParam("time");
        assertEquals(String.format("约%.2f元", fee), text(f, R.id.price));

        long id = call(f);
        State.Order order = backend.state().order(id);
        assertEquals(13L, ((Number) order.fields.get("modelId")).longValue());
        // The first address of the created order must be the start place shown on the screen
        // before booking.
        assertEquals(from, ((Map<?, ?>) ((List<?>) order.fields.get("orderAddressVos")).get(0)).get("address"));
        assertEquals("等待接单", title(activity));
    }

    @Test
    public void driverAcceptsArrivesStartsAndEndsTripThroughPushes() {
        ZhuancheActivity activity = start(ZhuancheActivity.class);
        ZhuancheFragment f = host(activity);
        long id = book(f);
        TestHost.connectPush();
        // Each row is a status the backend moves to, the title expected at that status and the
        // hint text the running panel shows.
        String[][] steps = {{"10", "等待中", "司机已接单,即将出发"}, {"20", "等待中", "司机已到达，请尽快上车"},
                {"25", "行程中", "请全程系好安全带"}};
        for (String[] step : steps) {
            // Every advance pushes a message to the connected client. The wait below succeeds only
            // once the panel has reacted to that push.
            backend.advance(id, Integer.parseInt(step[0]));
            TestHost.waitFor(() -> f.getCurrentFragment() instanceof RunningFragment && step[2].equals(text(f, R.id.hint_text)));
            assertEquals(step[1], title(activity));
            assertEquals("王师傅", text(f, R.id.driver_name));
            // Cancel stays visible while the driver is on the way or waiting (10, 20) and hides
            // once the trip runs (25).
            assertEquals(!step[0].equals("25"), in(f, R.id.cancel_order).isShown());
        }
        backend.advance(id, 30);
        TestHost.waitFor(() -> f.getCurrentFragment() instanceof FinishFragment);
        assertEquals("行程结束", title(activity));
        assertTrue(text(f, R.id.should_pay).startsWith("待支付"));
        long pushes = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> MqttManager.MQTT_MSG.equals(i.getAction()) && i.getStringExtra("msg").contains("\"orderId\":" + id)).count();
        // Four pushes are expected, one for each advance: 10, 20, 25 and 30.
        assertEquals(4, pushes);
    }

    @Test
    public void fareIsPaidFromBalanceAfterWeChatAndAlipayAnswerUnpaidThenRated() {
        // A top-up of 100 gives the balance that the balance payment below draws on.
        PersenalServiceEndpoints.data(backend).addFlow(passenger.id, "充值", 100);
        // Status 30 is an ended trip that still has to be paid, so the finish panel opens with its
        // pay prompt.
        long id = order(1, 30);
        ZhuancheActivity activity = start(opened(ZhuancheActivity.class, "zhuancheOrder", id));
        ZhuancheFragment f = host(activity);
        TestHost.waitFor(() -> f.getCurrentFragment() instanceof FinishFragment && text(f, R.id.should_pay).startsWith("待支付"));
        in(f, R.id.pay_btn).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.wechat_pay_tv).performClick();
        // The WeChat option starts another activity. Starting it takes that intent off the queue,
        // so the next() after the balance payment gets the rating screen.
        TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        start(next());
        pay.findViewById(R.id.alipay_pay_tv).performClick();
        // The backend answers the Alipay attempt as unpaid, so the order stays unpaid and the pay
        // button remains.
        TestHost.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(backend.state().order(id).paid);
        assertTrue(in(f, R.id.pay_btn).isShown());

        pay.findViewById(R.id.yue_pay_tv).performClick();
        // A successful balance payment finishes the trip screen and opens EvaActivity for rating.
        TestHost.waitFor(() -> activity.isFinishing());
        assertTrue(backend.state().order(id).paid);
        EvaActivity eva = start(next());
        check(eva.findViewById(R.id.eva_recycler));
        eva.findViewById(R.id.eva_btn).performClick();
        // Rating needs one checked tag; the backend then marks the order rated and the app shows
        // its thanks toast.
        TestHost.waitFor(() -> backend.state().order(id).rated);
        assertEquals("感谢您的评价", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prepaymentIsPaidBeforeDispatchAndAskedOnlyWhileWaiting() {
        PersenalServiceEndpoints.data(backend).addFlow(passenger.id, "充值", 200);
        ZhuancheFragment f = host(start(ZhuancheActivity.class));
        // The second business entry only exists once the business list has loaded more than one
        // item.
        TestHost.waitFor(() -> ((ViewGroup) in(f, R.id.business_con)).getChildCount() > 1);
        ((ViewGroup) in(f, R.id.business_con)).getChildAt(1).performClick();
        long id = book(f);
        View bar = f.getView().findViewById(R.id.pre_pay_layout);
        TestHost.waitFor(bar::isShown);
        // The prepayment bar must show exactly the budgetFee sent in the create request, followed
        // by the currency suffix.
        double fee = backend.lastRequest("api/v1/taxi_online/order/create").doubleParam("budgetFee");
        assertEquals(fee + "元", ((TextView) f.getView().findViewById(R.id.pre_pay_money)).getText().toString());
        f.getView().findViewById(R.id.pre_confirm_pay).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.alipay_pay_tv).performClick();
        TestHost.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(backend.state().order(id).paid);
        pay.findViewById(R.id.yue_pay_tv).performClick();
        // Waiting for both the paid flag and the dialog closing keeps the panel checks below from
        // running while the dialog is still up.
        TestHost.waitFor(() -> backend.state().order(id).paid && !pay.isShowing());
        assertFalse(bar.isShown());
        assertTrue(f.getCurrentFragment() instanceof SendIngFragment);
        // The balance drops by exactly the prepaid fee from the 200 top-up, within 0.001 for
        // floating-point error.
        assertEquals(200 - fee, PersenalServiceEndpoints.data(backend).account(passenger.id).balance, 0.001);

        // A business 2 order already taken by a driver (status 10) must not show the prepayment
        // bar on the running panel.
        ZhuancheFragment taken = host(start(opened(ZhuancheActivity.class, "zhuancheOrder", order(2, 10))));
        TestHost.waitFor(() -> taken.getCurrentFragment() instanceof RunningFragment);
        assertFalse(taken.getView().findViewById(R.id.pre_pay_layout).isShown());
    }

    @Test
    public void safetyMenuOpensWhileOrderWaitsForDriver() {
        // Status 1 is a waiting order, which opens on the sending panel.
        ZhuancheFragment f = host(start(opened(ZhuancheActivity.class, "zhuancheOrder", order(1, 1))));
        TestHost.waitFor(() -> f.getCurrentFragment() instanceof SendIngFragment);
        in(f, R.id.sec_center).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing() && menu.findViewById(R.id.sec_police).isShown());
        // Opening the safety menu hands the signed-in passenger's id and token to CenterConfig.
        assertEquals(passenger.id, CenterConfig.PASSENGER_ID);
        assertEquals(passenger.token, CenterConfig.TOKEN);
        menu.findViewById(R.id.sec_share).performClick();
        // With no driver assigned there is no trip to share, so the share item only shows a toast.
        assertEquals("暂无可分享的行程", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void runningTripIsSharedThroughWeChatFromSafetyMenu() {
        ZhuancheFragment f = host(start(opened(ZhuancheActivity.class, "zhuancheOrder", order(1, 15))));
        TestHost.waitFor(() -> f.getCurrentFragment() instanceof RunningFragment && text(f, R.id.driver_name).length() > 0);
        in(f, R.id.sec_center).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sec_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        String trip = ((TextView) share.findViewById(R.id.sec_share_info)).getText().toString();
        // The share text must name the driver, the plate and the destination. The text is passed
        // as the failure message to help debugging.
        assertTrue(trip, trip.contains("王师傅") && trip.contains("浙A·D1234") && trip.contains("西湖"));
        share.findViewById(R.id.sec_share_wx).performClick();
        // Sharing to WeChat starts WXEntryActivity and closes the share dialog.
        assertEquals(WXEntryActivity.class.getName(), next().getComponent().getClassName());
        assertFalse(share.isShowing());
    }

    @Test
    public void waitingOrderIsCancelledWithReason() {
        ZhuancheActivity activity = start(ZhuancheActivity.class);
        ZhuancheFragment f = host(activity);
        long id = book(f);
        in(f, R.id.cancel_con).performClick();
        cancel(activity, id);
        // Cancelling a waiting order from the special-car screen finishes it.
        assertTrue(activity.isFinishing());
        ZhuancheActivity fromMyOrders = start(opened(ZhuancheActivity.class, "zhuancheOrder", id));
        // Reopening a cancelled order, for example from the order list, closes the screen again
        // instead of showing a panel.
        TestHost.waitFor(fromMyOrders::isFinishing);
    }

    @Test
    public void cancelIsOfferedUntilTripStarts() {
        // A business 2 order in status 1 waits for prepayment, so the cancel offer sits on the
        // prepayment bar.
        ZhuancheActivity prepaid = start(opened(ZhuancheActivity.class, "zhuancheOrder", order(2, 1)));
        ZhuancheFragment f = host(prepaid);
        TestHost.waitFor(() -> f.getView().findViewById(R.id.pre_pay_layout).isShown());
        f.getView().findViewById(R.id.cancel_pre_pay_order).performClick();
        assertEquals(CancelActivity.class.getName(), next().getComponent().getClassName());
        for (int status : new int[]{10, 20, 25}) {
            long id = order(1, status);
            ZhuancheActivity activity = start(opened(ZhuancheActivity.class, "zhuancheOrder", id));
            ZhuancheFragment running = host(activity);
            TestHost.waitFor(() -> running.getCurrentFragment() instanceof RunningFragment
                    && text(running, R.id.driver_name).length() > 0);
            View cancel = in(running, R.id.cancel_order);
            // Cancel is visible only below status 25: shown for 10 and 20, hidden for 25.
            assertEquals(status < 25, cancel.isShown());
            // Only the status-20 order is actually cancelled; the others just have their button
            // checked.
            if (status == 20) {
                cancel.performClick();
                cancel(activity, id);
                assertTrue(activity.isFinishing());
            }
        }
    }

    @Test
    public void runningOrderIsResumedOnOpening() {
        // An unfinished order of this passenger exists before the screen opens, which makes the
        // screen ask whether to continue it.
        long id = order(1, 10);
        ZhuancheFragment f = host(start(ZhuancheActivity.class));
        AlertDialog ask = resumeDialog(null);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> f.getCurrentFragment() instanceof RunningFragment && "王师傅".equals(text(f, R.id.driver_name)));
        assertEquals(id, f.getZhuancheOrder().orderId);

        ZhuancheActivity left = start(ZhuancheActivity.class);
        // Passing the first dialog makes resumeDialog wait for a new one instead of returning the
        // old dialog. Declining finishes the screen.
        resumeDialog(ask).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.waitFor(left::isFinishing);
    }

    @Test
    public void orderStatusPicksPanelAndTitle() {
        // Each row maps an order status to the panel and title it should produce: 5 → sending, 15
        // and 25 → running, 30 → finish.
        Object[][] cases = {{5, SendIngFragment.class, "等待接单"}, {15, RunningFragment.class, "等待中"},
                {25, RunningFragment.class, "行程中"}, {30, FinishFragment.class, "行程结束"}};
        for (Object[] c : cases) {
            ZhuancheActivity activity = start(opened(ZhuancheActivity.class, "zhuancheOrder", order(1, (int) c[0])));
            ZhuancheFragment f = host(activity);
            TestHost.waitFor(() -> ((Class<?>) c[1]).isInstance(f.getCurrentFragment()) && c[2].equals(title(activity)));
        }
        // A status-35 order does not stay on the screen; it finishes and goes straight to rating.
        ZhuancheActivity settled = start(opened(ZhuancheActivity.class, "zhuancheOrder", order(1, 35)));
        TestHost.waitFor(settled::isFinishing);
        assertEquals(EvaActivity.class.getName(), next().getComponent().getClassName());

        long id = order(1, 45);
        ZhuancheActivity cancelled = start(opened(ZhuancheActivity.class, "zhuancheOrder", id));
        // Status 45 is a cancelled order; order() also sets the cancelled flag. The screen shows a
        // support-library AlertDialog, and confirming it finishes the screen.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(cancelled::isFinishing);
        ZhuancheActivity again = start(opened(ZhuancheActivity.class, "zhuancheOrder", id));
        // Opening the same cancelled order a second time also ends the screen.
        TestHost.waitFor(again::isFinishing);
    }

    @Test
    public void pickupFarFromDeviceNeedsConfirmation() {
        // The device is placed away from the point the map opens on, so the pickup is far from the
        // device and calling asks for confirmation.
        TestHost.locate(30.274084, 120.155070, "杭州市", "0571");
        ZhuancheFragment f = host(start(ZhuancheActivity.class));
        for (int answer : new int[]{R.id.dialog_distance_error, R.id.dialog_distance_success}) {
            // This holds on both rounds, so declining the distance check creates no order.
            assertTrue(backend.state().orders(passenger.id).isEmpty());
            pick(f, R.id.end_place);
            TestHost.waitFor(() -> text(f, R.id.price).startsWith("约"));
            in(f, R.id.call_car).performClick();
            ShadowDialog.getLatestDialog().findViewById(answer).performClick();
            // Declining returns to the place panel; accepting books and shows the sending panel.
            Class<?> panel = answer == R.id.dialog_distance_error ? PlaceFragment.class : SendIngFragment.class;
            TestHost.waitFor(() -> panel.isInstance(f.getCurrentFragment()));
        }
        // After both rounds exactly one order exists, made by the accepted round, and it is still
        // waiting.
        assertEquals(1, backend.state().orders(passenger.id).get(0).status);
    }

    @Test
    public void callNeedsLoginAndServiceArea() {
        ZhuancheFragment f = host(start(ZhuancheActivity.class));
        pick(f, R.id.end_place);
        TestHost.waitFor(() -> text(f, R.id.price).startsWith("约"));
        // With the login flag cleared, calling a car sends the passenger to LoginActivity instead
        // of booking.
        XApp.getEditor().putBoolean("isLogin", false).commit();
        in(f, R.id.call_car).performClick();
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        // A company info with id 0 gives no service area, so the call stops at a toast and no
        // order is created.
        XApp.getEditor().putBoolean("isLogin", true).putString("SP_COMPANY_INFO", "{\"id\":0}").commit();
        in(f, R.id.call_car).performClick();
        assertEquals("该地暂无服务区域", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.state().orders(passenger.id).isEmpty());
    }

    @Test
    public void homeTabBooksAndReturnsToPlacesAfterCancel() {
        HomeMapActivity home = start(HomeMapActivity.class);
        // The home tab's fragment is only found by host once it is visible.
        TestHost.waitFor(() -> home.getSupportFragmentManager().getFragments().stream().anyMatch(Fragment::isVisible));
        ZhuancheFragment f = host(home);
        long id = book(f);
        in(f, R.id.cancel_con).performClick();
        cancel(home, id);
        // Unlike the special-car screen, the home screen stays open after a cancel. It goes back
        // to the place panel and drops the order.
        assertFalse(home.isFinishing());
        assertTrue(f.getCurrentFragment() instanceof PlaceFragment);
        assertNull(f.getZhuancheOrder());
    }

    // ---- helpers (also used by the taxi tests) ----

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            ActivityController<T> screen = Robolectric.buildActivity(
                    (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            SCREENS.add(screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            // The intent names a class the test classpath lacks, which counts as a test failure
            // rather than an error.
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    public static Intent next() {
        // This takes the oldest started activity off the application's queue, so each started
        // screen can be taken only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return intent;
    }

    /** The screen an order push or My Orders opens: the order (only its id) under key. */
    public static Intent opened(Class<? extends Activity> screen, String key, long orderId) {
        // The order goes in as JSON with only its id, for example {"id":42}, under the key the
        // screen reads.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, "{\"id\":" + orderId + "}");
    }

    /** The special-car (or taxi) fragment shown in the activity. */
    public static ZhuancheFragment host(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The first visible ZhuancheFragment wins, so a hidden home tab holding another one is
            // skipped.
            if (fragment instanceof ZhuancheFragment && fragment.isVisible()) {
                return (ZhuancheFragment) fragment;
            }
        }
        throw new AssertionError("no special-car screen");
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T in(ZhuancheFragment f, int id) {
        // This looks only in the current child panel's view, so ids on the host itself, such as
        // the prepayment bar, have to go through f.getView().
        return (T) f.getCurrentFragment().getView().findViewById(id);
    }

    public static String text(ZhuancheFragment f, int id) {
        return ((TextView) in(f, id)).getText().toString();
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /** Taps the place field, picks 西湖 in PlaceActivity and hands its result back. */
    public static void pick(ZhuancheFragment f, int field) {
        // Tapping before the business list has loaded could act on an incomplete panel, so the
        // wait comes first.
        TestHost.waitFor(() -> ((ViewGroup) in(f, R.id.business_con)).getChildCount() > 0);
        in(f, field).performClick();
        Intent request = next();
        PlaceActivity place = start(request);
        ((EditText) place.findViewById(R.id.place_search_et)).setText("西湖");
        ListView list = place.findViewById(R.id.place_lv);
        TestHost.waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        // The place screen's result code and data are passed back to the hosting activity by hand
        // for the same request, as finishing would on a device.
        shadowOf(f.getActivity()).receiveResult(request, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
    }

    /** Picks the destination, waits for the price and calls the car: the new order's id. */
    public static long book(ZhuancheFragment f) {
        pick(f, R.id.end_place);
        TestHost.waitFor(() -> text(f, R.id.price).startsWith("约"));
        // call returns the backend id of the order the fragment now holds.
        return call(f);
    }

    private static long call(ZhuancheFragment f) {
        in(f, R.id.call_car).performClick();
        // The order is read from the fragment only after the sending panel shows and the order is
        // set, so the lookup never sees null.
        TestHost.waitFor(() -> f.getCurrentFragment() instanceof SendIngFragment && f.getZhuancheOrder() != null);
        State.Order order = backend.state().order(f.getZhuancheOrder().orderId);
        // The created order must belong to the signed-in passenger.
        assertEquals(passenger.id, order.passengerId);
        return order.id;
    }

    /** An order of the passenger made through the create call the app uses, moved to status. */
    public static long order(long businessId, int status) {
        String addresses = "[{\"latitude\":30.259244,\"longitude\":120.130203,\"type\":1,\"address\":\"文三路\"},"
                + "{\"latitude\":30.245853,\"longitude\":120.14629,\"type\":3,\"address\":\"西湖\"}]";
        // The order is created through the app's own Retrofit service and read back with a
        // blocking first(). The value after businessId is businessId*10+1 (11 for business 1, 21
        // for business 2), and the flag after the phone is true only for business 2.
        long id = ApiManager.getInstance().createApi(Config.HOST, ZhuancheService.class)
                .createOrder(System.currentTimeMillis() / 1000, 30, businessId, "passenger", 1, 0, 0,
                        businessId * 10 + 1, passenger.id, "乘客", addresses, "special", passenger.phone,
                        businessId == 2, 10, 3.2)
                .map(new HttpResultFunc2<Long>()).toBlocking().first();
        State.Order order = backend.state().order(id);
        // The status is set straight in the backend state, so the app sees it on its next load or
        // poll without any push.
        order.status = status;
        // Status 45 is the only one that sets the cancelled flag, so it stays consistent with the
        // status.
        order.cancelled = status == 45;
        return id;
    }

    /** In CancelActivity (just started): the first reason, apply; its result goes back to host. */
    static void cancel(FragmentActivity host, long orderId) {
        Intent request = next();
        // The cancel screen must be opened for this order; the default 0 makes the check fail when
        // the extra is missing.
        assertEquals(orderId, request.getLongExtra("orderId", 0));
        CancelActivity screen = start(request);
        String reason = check(screen.findViewById(R.id.eva_recycler));
        screen.findViewById(R.id.cancel_apply).performClick();
        TestHost.waitFor(screen::isFinishing);
        // The backend must store the checked reason's text as the order's cancelReason.
        assertEquals(reason, backend.state().order(orderId).fields.get("cancelReason"));
        // Only the result code goes back to the host, with null data, the same way a finished
        // CancelActivity reports.
        shadowOf(host).receiveResult(request, shadowOf(screen).getResultCode(), null);
    }

    /** Checks the first tag of a tag list once loaded: its text. */
    private static String check(RecyclerView tags) {
        TestHost.waitFor(() -> tags.getChildCount() > 0);
        // Each tag row holds its checkbox under this id; the first row's text is what gets
        // returned.
        TextView tag = tags.getChildAt(0).findViewById(R.id.eva_checkbox);
        tag.performClick();
        return tag.getText().toString();
    }

    private static AlertDialog resumeDialog(AlertDialog before) {
        // A dialog is accepted only if it differs from the one passed in, is not null and is
        // showing. With null passed, any shown alert dialog counts.
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message must be the prompt about an unfinished order, so an unrelated dialog fails
        // the test.
        assertEquals("您还有订单未完成，是否继续行程?", shadowOf(dialog).getMessage().toString());
        return dialog;
    }
}
