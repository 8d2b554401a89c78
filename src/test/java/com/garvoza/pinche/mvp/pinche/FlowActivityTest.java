/*
 * Robolectric tests of the trip screen for a paid carpool order, reached the way a user reaches
 * it: trip() books one seat, marks it paid, advances it to the wanted status and opens the
 * unpaid-order screen, whose next started intent is built as the trip screen. The tests then move
 * the order or its driver through the backend and wait for the title, the driver card, the map's
 * car marker, dialogs or the next started screen to follow. The passenger and orderId fields are
 * reassigned by each test and by each trip() call, so after a second trip() orderId names the
 * newer order. setUp fixes the location before any screen opens; tearDown also releases the MQTT
 * push connection that some tests open.
 */
package com.garvoza.pinche.mvp.pinche;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.evterel.common.activity.CancelActivity;
import com.evterel.common.activity.EvaActivity;
import com.evterel.component.entity.PincheOrder;
import com.evterel.component.push.MqttManager;
import com.garvoza.pinche.Carpool;
import com.garvoza.pinche.R;
import com.garvoza.pinche.activity.CreateInfoActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import backend.Backend;
import backend.PincheServiceEndpoints;
import backend.State;
import cn.projcet.hf.securitycenter.CenterConfig;
import cn.projcet.hf.securitycenter.activity.CallPoliceActivity;
import testsupport.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trip screen of a paid carpool order, as the unpaid-order page hands it on. */
@RunWith(RobolectricTestRunner.class)
public class FlowActivityTest {

    private Backend backend;
    private State.Passenger passenger;
    private long orderId;

    @Before
    public void setUp() {
        backend = TestHost.start();
        TestHost.locate(30.245853, 120.146290, "杭州市", "0571");
    }

    @After
    public void tearDown() {
        Carpool.closeAll();
        MqttManager.release();
        TestHost.closeScreens();
    }

    @Test
    public void tripFollowsTheDriverThroughEachStatusToTheRating() {
        passenger = TestHost.login("13800001401");
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Registering a rotation-vector sensor gives the screen one to listen to; the last
        // assertion checks that its listener is gone after destroy.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        ActivityController<FlowActivity> controller = trip(5);
        FlowActivity flow = controller.get();
        MapView map = flow.findViewById(R.id.map_view);
        TestHost.waitFor(() -> "行程未开始".equals(title(flow)));
        assertEquals(View.GONE, flow.findViewById(R.id.driver_car_info_con).getVisibility());

        // Driver 501 is the id order() also assigns; placing him at 30.25, 120.15 before status 10
        // lets car() look for the marker exactly there.
        PincheServiceEndpoints.data(backend).moveDriver(501, 30.25, 120.15, 90);
        backend.advance(orderId, 10);
        // car() matches within 1e-6 degrees, so the marker must sit at the driver's position, not
        // near it.
        TestHost.waitFor(() -> car(map, 30.25, 120.15) != null);
        assertEquals("王师傅", text(flow, R.id.driver_name));
        assertEquals("浙A·P5012", text(flow, R.id.car_number));
        assertEquals("行程尚未开始", text(flow, R.id.hint_text));

        PincheServiceEndpoints.data(backend).moveDriver(501, 30.27, 120.17, 0);
        backend.advance(orderId, 25);
        TestHost.waitFor(() -> "行程中".equals(title(flow)));
        // Each poll advances the main looper by one second so timed refreshes on the screen run;
        // the wait ends once the marker at the new position carries a snippet starting with the
        // distance text.
        TestHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Marker car = car(map, 30.27, 120.17);
            return car != null && car.getSnippet() != null && car.getSnippet().startsWith("距离");
        });
        assertEquals(View.GONE, flow.findViewById(R.id.cancel_order).getVisibility());

        // Status 30 makes the screen start the rating screen with the driver's name; ticking the
        // first tag and submitting must mark the order rated in the backend.
        backend.advance(orderId, 30);
        TestHost.waitFor(() -> shadowOf(flow).peekNextStartedActivity() != null);
        Intent rate = shadowOf(flow).getNextStartedActivity();
        assertEquals(EvaActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals("王师傅", rate.getStringExtra("driverName"));
        EvaActivity eva = Carpool.<EvaActivity>open(rate).get();
        RecyclerView tags = eva.findViewById(R.id.eva_recycler);
        TestHost.waitFor(() -> tags.getChildCount() > 0);
        tags.getChildAt(0).findViewById(R.id.eva_checkbox).performClick();
        eva.findViewById(R.id.eva_btn).performClick();
        TestHost.waitFor(() -> backend.state().order(orderId).rated);

        // Running the controller through to destroy is what must leave the sensor with no
        // listeners.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void passengerCancelClosesTheTripAndACancelPushedByTheCompanyIsShown() {
        passenger = TestHost.login("13800001402");
        FlowActivity flow = trip(5).get();
        // Status 5 shows the cancel button, as the status table in the third test also expects,
        // but it appears asynchronously, hence the wait.
        TestHost.waitFor(() -> flow.findViewById(R.id.cancel_order).getVisibility() == View.VISIBLE);
        flow.findViewById(R.id.cancel_order).performClick();
        Intent ask = shadowOf(flow).getNextStartedActivity();
        assertEquals("carpool", ask.getStringExtra("orderType"));
        CancelActivity cancel = Carpool.<CancelActivity>open(ask).get();
        ((EditText) cancel.findViewById(R.id.edit_reason)).setText("行程有变");
        cancel.findViewById(R.id.cancel_apply).performClick();
        TestHost.waitFor(cancel::isFinishing);
        // The cancel screen's result is handed back by hand, with no data, and the trip screen
        // must finish on it.
        shadowOf(flow).receiveResult(ask, shadowOf(cancel).getResultCode(), null);
        assertTrue(flow.isFinishing());
        assertTrue(backend.state().order(orderId).cancelled);

        // Push is connected before the second trip, which books a new order and replaces orderId;
        // moving that order to 45 must then arrive as the cancel notice dialog.
        TestHost.connectPush();
        FlowActivity second = trip(5).get();
        TestHost.waitFor(() -> "行程未开始".equals(title(second)));
        backend.advance(orderId, 45);
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_tv) != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("您的订单已被取消", ((TextView) notice.findViewById(R.id.dialog_common_tv)).getText().toString());
        notice.findViewById(R.id.dialog_common_bt).performClick();
        assertFalse(notice.isShowing());
        // Once the notice is dismissed the title follows the cancelled status, and 80.00 is the
        // one-seat refund, half the two-seat ¥160.00 of the unpaid-order test.
        TestHost.waitFor(() -> "已取消".equals(title(second)));
        assertEquals(View.VISIBLE, second.findViewById(R.id.hint_text).getVisibility());
        assertEquals("已退款 80.00元", text(second, R.id.hint_text));
    }

    @Test
    public void buttonsFollowTheStatusWhateverStatusWasShownBefore() {
        passenger = TestHost.login("13800001403");
        FlowActivity flow = trip(5).get();
        // setPincheOrder is called on the running fragment directly, so the fragment and its view
        // must exist first.
        TestHost.waitFor(() -> flow.runningFragment != null && flow.runningFragment.getView() != null);
        // statuses[i] pairs with shown[i], the visible controls named in the order of names and
        // joined by single spaces; for example status 20 must show cancel, police, phone, hint and
        // count, while 40 and 45 show only the hint.
        int[] statuses = {5, 10, 15, 20, 25, 30, 40, 45};
        String[] shown = {"cancel", "cancel phone hint", "cancel police phone hint", "cancel police phone hint count",
                "police phone hint", "review hint", "hint", "hint"};
        for (int i = 0; i < statuses.length; i++) {
            // Showing status 5 before each target means every target status is reached from the
            // same earlier layout rather than from the previous iteration's.
            flow.runningFragment.setPincheOrder(order(flow, 5));
            flow.runningFragment.setPincheOrder(order(flow, statuses[i]));
            StringBuilder visible = new StringBuilder();
            String[] names = {"cancel", "police", "phone", "review", "hint", "count"};
            int[] ids = {R.id.cancel_order, R.id.call_police, R.id.call_phone, R.id.review_con, R.id.hint_text,
                    R.id.count_time_con};
            for (int j = 0; j < ids.length; j++) {
                if (flow.findViewById(ids[j]).getVisibility() == View.VISIBLE) {
                    visible.append(visible.length() == 0 ? "" : " ").append(names[j]);
                }
            }
            assertEquals("status " + statuses[i], shown[i], visible.toString());
        }
    }

    @Test
    public void policeAlarmOpenedFromARunningTripDials110() {
        passenger = TestHost.login("13800001404");
        // Status 25 shows the police button, and opening the alarm must store this order's id in
        // CenterConfig.ORDER_ID.
        FlowActivity flow = trip(25).get();
        TestHost.waitFor(() -> flow.findViewById(R.id.call_police).getVisibility() == View.VISIBLE);
        flow.findViewById(R.id.call_police).performClick();
        Intent alarm = shadowOf(flow).getNextStartedActivity();
        assertEquals(CallPoliceActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals(orderId, CenterConfig.ORDER_ID);
        CallPoliceActivity police = Carpool.<CallPoliceActivity>open(alarm).get();
        assertEquals("浙A·P5012 白色 大众 帕萨特",
                text(police, cn.projcet.hf.securitycenter.R.id.sec_police_car));

        police.findViewById(cn.projcet.hf.securitycenter.R.id.sec_police_alarm).performClick();
        Intent dial = shadowOf(police).getNextStartedActivity();
        // The alarm opens the dialer with 110 filled in rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:110", dial.getData().toString());
    }

    /** A seat booked and paid, moved on to status, opened from the unpaid-order page. */
    private ActivityController<FlowActivity> trip(int status) {
        orderId = Carpool.book(1);
        backend.state().order(orderId).paid = true;
        // A fresh booking is used as is for status 5; only later statuses go through
        // backend.advance.
        if (status > 5) {
            backend.advance(orderId, status);
        }
        CreateInfoActivity info = Carpool.start(CreateInfoActivity.class, new Intent().putExtra("orderId", orderId)).get();
        // Because the order is already paid, the unpaid-order screen starts the next screen on its
        // own; that started intent is what gets built and returned.
        TestHost.waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
        return Carpool.open(shadowOf(info).getNextStartedActivity());
    }

    /** The trip screen's order as booked, at another status (as the backend tells it). */
    private static PincheOrder order(FlowActivity flow, int status) {
        // The order is read back from the JSON the trip screen was started with, so every field
        // but the four set here matches the booked order.
        PincheOrder order = new Gson().fromJson(flow.getIntent().getStringExtra("pincheOrder"), PincheOrder.class);
        order.status = status;
        // The cancel flag is 1 below 25 and 0 from 25 on, e.g. 20 gives 1 and 25 gives 0.
        order.isCancelButton = status < 25 ? 1 : 0;
        order.driverId = 501;
        order.arriveTime = System.currentTimeMillis();
        return order;
    }

    private static Marker car(MapView map, double lat, double lng) {
        // Returns the first on-screen marker within 1e-6 degrees of both coordinates, or null
        // while none is drawn there.
        for (Marker marker : map.getMap().getMapScreenMarkers()) {
            LatLng p = marker.getPosition();
            if (Math.abs(p.latitude - lat) < 1e-6 && Math.abs(p.longitude - lng) < 1e-6) {
                return marker;
            }
        }
        return null;
    }

    private static String title(FlowActivity flow) {
        // The title TextView is looked up inside the custom toolbar.
        return ((TextView) flow.findViewById(R.id.cus_toolbar).findViewById(R.id.title)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
