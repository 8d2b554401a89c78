/*
 * Robolectric tests of FlowActivity, the trip screen for a paid custom bus order. paidTrip books
 * an order, marks it paid in the backend, and opens the screen with the order's id as Gson JSON.
 * Tests then move the order with backend.advance and wait for the title, hint, buttons and map
 * markers to follow. cardButtonsFollowTheStatus skips the backend and hands statuses straight to
 * runningFragment.setBusOrder. paidTrip sets orderId and trip, which the tests and tearDown read.
 */
package com.garvoza.dzbus.mvp.dzbus;

import android.app.Dialog;
import android.content.*;
import android.hardware.*;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.evterel.common.activity.*;
import com.evterel.component.entity.BusOrder;
import com.evterel.component.push.MqttManager;
import com.evterel.component.widget.CommonDialog;
import com.garvoza.dzbus.R;
import com.google.gson.Gson;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;

import backend.*;
import cn.projcet.hf.securitycenter.activity.CallPoliceActivity;
import testsupport.TestHost;

import static com.garvoza.dzbus.Dz.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The paid custom bus order on the trip map, as the payment success page opens it. */
@RunWith(RobolectricTestRunner.class)
public class FlowActivityTest {

    private Backend backend;
    private long orderId;
    /**
     * Kept so that tearDown can destroy the screen if a test left it alive.
     */
    private ActivityController<FlowActivity> trip;

    @Before
    public void setUp() {
        backend = TestHost.start();
        // Places the passenger at 30.27, 120.16 in 杭州市 (0571) before any screen opens.
        TestHost.locate(30.27, 120.16, "杭州市", "0571");
    }

    @After
    public void tearDown() {
        // trip is null if a test failed before paidTrip, and it may already be destroyed because
        // two tests destroy it themselves.
        if (trip != null && !trip.get().isDestroyed()) {
            trip.pause().stop().destroy();
        }
        MqttManager.release();
        TestHost.closeScreens();
    }

    @Test
    public void tripFollowsTheBusToTheRating() {
        TestHost.login("13800002701");
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A rotation vector sensor is added so that the screen can register a listener; the end of
        // the test checks that this listener is removed.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        // Driver 601 starts at 30.28, 120.2 with a bearing of 90, which is where the car marker
        // must first appear.
        DzbusServiceEndpoints.data(backend).moveDriver(601, 30.28, 120.2, 90);
        FlowActivity flow = paidTrip();
        MapView map = flow.findViewById(R.id.map_view);
        TestHost.waitFor(() -> "行程未开始".equals(title(flow)) && car(map, 30.28, 120.2));
        assertEquals("行程尚未开始 赵师傅 宇通 ZK6119 白色", text(flow, R.id.hint_text) + " " + text(flow, R.id.driver_name)
                + " " + text(flow, R.id.car_type));

        // Status 6 must change the title to 等待上车.
        backend.advance(orderId, 6);
        TestHost.waitFor(() -> "等待上车".equals(title(flow)));

        DzbusServiceEndpoints.data(backend).moveDriver(601, 30.29, 120.21, 0);
        // The driver is moved first, so that status 10 (行程中) and the new position 30.29, 120.21
        // can both be checked.
        backend.advance(orderId, 10);
        TestHost.waitFor(() -> "行程中".equals(title(flow)));
        TestHost.waitFor(() -> {
            // Each poll moves the main looper clock on one second, so updates that depend on time
            // can run and move the marker.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return car(map, 30.29, 120.21);
        });
        flow.findViewById(R.id.call_police).performClick();
        CallPoliceActivity police = open(shadowOf(flow).getNextStartedActivity());
        // The police screen shows the plate, colour, brand and model of the trip's car.
        assertEquals("浙A·D6010 白色 宇通 ZK6119", text(police, cn.projcet.hf.securitycenter.R.id.sec_police_car));
        police.findViewById(cn.projcet.hf.securitycenter.R.id.sec_police_alarm).performClick();
        assertEquals("tel:110", shadowOf(police).getNextStartedActivity().getData().toString());

        // Status 15 must start the rating screen by itself; peek waits without removing the
        // intent.
        backend.advance(orderId, 15);
        TestHost.waitFor(() -> shadowOf(flow).peekNextStartedActivity() != null);
        Intent rate = shadowOf(flow).getNextStartedActivity();
        EvaActivity eva = open(rate);
        RecyclerView tags = eva.findViewById(R.id.eva_recycler);
        TestHost.waitFor(() -> tags.getChildCount() > 0);
        tags.getChildAt(0).findViewById(R.id.eva_checkbox).performClick();
        eva.findViewById(R.id.eva_btn).performClick();
        // Selecting the first tag and submitting must mark the order rated in the backend state.
        TestHost.waitFor(() -> backend.state().order(orderId).rated);

        trip.pause().stop().destroy();
        // Destroying the trip must unregister the sensor listener added at the start.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void cancelUsesBusTermsAndCompanyCancelIsPushed() {
        State.Passenger passenger = TestHost.login("13800002702");
        FlowActivity flow = paidTrip();
        TestHost.waitFor(() -> flow.runningFragment != null && flow.findViewById(R.id.cancel_order).isShown());
        flow.findViewById(R.id.cancel_order).performClick();
        Intent ask = shadowOf(flow).getNextStartedActivity();
        // The cancel screen is told that this is a "country" order and loads the
        // passengerCountryRefund terms.
        assertEquals("country", ask.getStringExtra("orderType"));
        CancelActivity cancel = open(ask);
        assertTrue(shadowOf((WebView) cancel.findViewById(R.id.web_view)).getLastLoadedUrl().contains("passengerCountryRefund"));
        ((EditText) cancel.findViewById(R.id.edit_reason)).setText("行程有变");
        cancel.findViewById(R.id.cancel_apply).performClick();
        TestHost.waitFor(cancel::isFinishing);
        // Only the result code is passed back to the trip screen, with no data, and that alone
        // must make it finish.
        shadowOf(flow).receiveResult(ask, shadowOf(cancel).getResultCode(), null);
        assertTrue(flow.isFinishing());
        assertTrue(backend.state().order(orderId).cancelled);
        trip.pause().stop().destroy();

        // The second half needs push connected, so that a cancel made on the backend reaches the
        // screen.
        TestHost.connectPush();
        FlowActivity second = paidTrip();
        TestHost.waitFor(() -> "行程未开始".equals(title(second)));
        // orderId now holds the second paid order. Setting cancelled and advancing to 30 stands
        // for a cancel made on the company side.
        backend.state().order(orderId).cancelled = true;
        backend.advance(orderId, 30);
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("您的订单已被取消", text(notice.getWindow().getDecorView(), R.id.dialog_common_tv));
        notice.findViewById(R.id.dialog_common_bt).performClick();
        assertFalse(notice.isShowing());
        TestHost.waitFor(() -> "已取消".equals(title(second)));
        // After the notice is dismissed, the card shows the refund of 68.00.
        assertEquals("已退款 68.00元", text(second, R.id.hint_text));
    }

    @Test
    public void cardButtonsFollowTheStatus() {
        TestHost.login("13800002703");
        FlowActivity flow = paidTrip();
        TestHost.waitFor(() -> flow.runningFragment != null && flow.runningFragment.getView() != null);
        // Status 8 with arrival 6 minutes ago must give the timed-out hint and hide the countdown.
        flow.runningFragment.setBusOrder(order(flow, 8, System.currentTimeMillis() - 6 * 60 * 1000));
        assertEquals("等候已超时，司机可以无责取消订单", text(flow, R.id.hint_text));
        assertEquals(View.GONE, flow.findViewById(R.id.count_time_con).getVisibility());
        int[] statuses = {5, 6, 8, 10, 15, 25, 20, 30};
        String[] shown = {"cancel_order call_phone", "cancel_order call_police call_phone",
                "cancel_order call_police call_phone count_time_con", "call_police call_phone", "review_con", "", "", ""};
        for (int i = 0; i < statuses.length; i++) {
            flow.runningFragment.setBusOrder(order(flow, statuses[i], System.currentTimeMillis() - 10_000));
            String visible = "";
            for (int id : new int[]{R.id.cancel_order, R.id.call_police, R.id.call_phone, R.id.count_time_con, R.id.review_con}) {
                // getResourceEntryName turns an id into its name, such as "cancel_order", so
                // visible lists the shown names in check order.
                visible += flow.findViewById(id).isShown() ? " " + flow.getResources().getResourceEntryName(id) : "";
            }
            // The message names the status, so a failure shows which row broke.
            assertEquals("status " + statuses[i], shown[i], visible.trim());
            assertTrue(flow.findViewById(R.id.hint_text).isShown());
        }
        // With arrival 10 seconds ago, the countdown text must match 04:40 to 04:59.
        TestHost.waitFor(() -> text(flow, R.id.count_time).matches("04:[45]\\d"));
    }

    /** The trip screen of a newly paid seat of tomorrow's 08:30 run, opened as the payment success page does. */
    private FlowActivity paidTrip() {
        // Books one seat on tomorrow's 08:30 run.
        orderId = book(run(11, 12, day(1), "08:30"), 1);
        // The backend state is marked paid directly, without any payment flow.
        backend.state().order(orderId).paid = true;
        BusOrder order = new BusOrder();
        order.orderId = orderId;
        // The extra carries only orderId. Everything else the tests see comes from the screen's
        // own loading.
        trip = Robolectric.buildActivity(FlowActivity.class, new Intent().putExtra("busOrder", new Gson().toJson(order))).setup();
        return trip.get();
    }

    /** The order shown at another status (cancelable as the backend offers it), the driver at the stop since arrived. */
    private static BusOrder order(FlowActivity flow, int status, long arrived) {
        // The Gson round trip makes a deep copy, so changing it leaves the screen's own busOrder
        // untouched.
        BusOrder order = new Gson().fromJson(new Gson().toJson(flow.busOrder), BusOrder.class);
        order.status = status;
        // The cancel button is offered below status 10: 8 gives 1, and 10 gives 0.
        order.isCancelButton = status < 10 ? 1 : 0;
        order.arriveTime = arrived;
        return order;
    }

    /** Whether a marker stands at the point. */
    private static boolean car(MapView map, double lat, double lng) {
        // True when any marker on screen lies within 1e-6 degrees of the point in both latitude
        // and longitude.
        return map.getMap().getMapScreenMarkers().stream().map(Marker::getPosition)
                .anyMatch(p -> Math.abs(p.latitude - lat) < 1e-6 && Math.abs(p.longitude - lng) < 1e-6);
    }

    private static String title(FlowActivity flow) {
        // Reads the title TextView inside the custom toolbar.
        return ((TextView) flow.findViewById(R.id.cus_toolbar).findViewById(R.id.title)).getText().toString();
    }
}
