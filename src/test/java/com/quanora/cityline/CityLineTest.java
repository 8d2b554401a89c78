/*
 * Robolectric tests walk the intercity line flow: the home's station and day pickers, the station
 * picker, the seven-day schedule list, the order form with its seat counter, coupons and pickup
 * fences, the pay sheet, and the order screen as pushes and notifications update it. Each hand-off
 * is replayed by taking the intent a screen started and building the next activity from it, and
 * picked results are handed back with receiveResult. setUp starts the backend, logs in one
 * passenger, fixes the location in Hangzhou and seeds two coupons in both the special-car and the
 * intercity data. Most tests reach the form through form(), which opens tomorrow's schedule list
 * and taps the row with the given departure time; create() then ticks the agreement, submits and
 * waits for the pay sheet.
 */
package com.quanora.cityline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.calvinia.trip.android.client.wxapi.WXPayEntryActivity;
import com.evterel.common.JumpUtil;
import com.evterel.common.activity.HomeMapActivity;
import com.evterel.common.activity.OperationSucActivity;
import com.evterel.component.entity.CitylineOrder;
import com.evterel.component.push.MessageReceiver;
import com.evterel.component.push.MqttManager;
import com.evterel.component.utils.TimeUtil;
import com.evterel.component.widget.SwipeRecyclerView;
import com.evterel.personal.activity.MyOrderListActivity;
import com.evterel.personal.activity.SelectCouponActivity;
import com.google.gson.Gson;
import com.quanora.cityline.activity.BanciInfoActivity;
import com.quanora.cityline.activity.CityLineMainActivity;
import com.quanora.cityline.activity.CreateActivity;
import com.quanora.cityline.activity.SelectStationActivity;
import com.quanora.cityline.activity.WeilanActivity;
import com.quanora.cityline.entity.BanciInfo;
import com.quanora.cityline.entity.Station;
import com.quanora.cityline.mvp.CitylineActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.CitylineServiceEndpoints;
import backend.PersenalServiceEndpoints;
import backend.State;
import backend.ZhuancheServiceEndpoints;
import testsupport.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CityLineTest {

    /**
     * Milliseconds in a day, 86,400,000; day() multiplies it by a day count and adds it to the
     * current time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Coupon ids seeded in setUp worth 12 and 23 yuan; pickCoupon finds each row by that value.
     */
    private static final long COUPON_12 = 1312, COUPON_23 = 1323;

    private Backend backend;
    /**
     * The passenger logged in by setUp; lastOrder() and the balance checks read the backend by
     * this id.
     */
    private State.Passenger passenger;

    @Before
    public void setUp() {
        backend = TestHost.start();
        passenger = TestHost.login("13900000013");
        TestHost.locate(30.25, 120.16, "杭州市", "0571");
        // the coupon list answers the special-car coupons; the order takes off what the intercity data says
        ZhuancheServiceEndpoints.data(backend).coupons.put(COUPON_12, 12.0);
        ZhuancheServiceEndpoints.data(backend).coupons.put(COUPON_23, 23.0);
        CitylineServiceEndpoints.data(backend).coupons.put(COUPON_12, "12元");
        CitylineServiceEndpoints.data(backend).coupons.put(COUPON_23, "23元");
    }

    @After
    public void tearDown() {
        MqttManager.release();
        ZhuancheServiceEndpoints.data(backend).coupons.remove(COUPON_12);
        ZhuancheServiceEndpoints.data(backend).coupons.remove(COUPON_23);
        TestHost.closeScreens();
    }

    // ---- jobs ----

    @Test
    public void homePicksStationsAndDayThenOpensSchedules() {
        CityLineMainActivity home = Robolectric.buildActivity(CityLineMainActivity.class).setup().get();
        assertEquals("城际专线", text(home, R.id.toolbar_tv));
        // Querying is disabled before any station is picked; with the same station at both ends a
        // click is refused with a toast and no schedule list starts.
        assertFalse(home.findViewById(R.id.query_line).isEnabled());
        pickStation(home, R.id.chose_start, "杭州东站");
        pickStation(home, R.id.chose_end, "杭州东站");
        home.findViewById(R.id.query_line).performClick();
        assertEquals("起点站不能与终点站为同一站点", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        pickStation(home, R.id.chose_end, "宁波站");
        home.findViewById(R.id.chose_time).performClick();
        // The day dialog offers seven days; item 2 must reach the schedule intent as the date two
        // days ahead in MM月dd日 form.
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(7, days.getListView().getAdapter().getCount());
        shadowOf(days).clickOnItem(2);
        home.findViewById(R.id.query_line).performClick();

        Intent schedules = shadowOf(home).getNextStartedActivity();
        assertEquals(BanciInfoActivity.class.getName(), schedules.getComponent().getClassName());
        assertEquals("杭州东站", ((Station) schedules.getSerializableExtra("startStation")).stationName);
        // Station 103 is 宁波站, the end station that schedules() and form() also use.
        assertEquals(103, ((Station) schedules.getSerializableExtra("endStation")).id);
        assertEquals(day("MM月dd日", 2), schedules.getStringExtra("day"));

        // the same home is the intercity tab of the map home
        HomeMapActivity map = Robolectric.buildActivity(HomeMapActivity.class).setup().get();
        TabLayout tabs = map.findViewById(R.id.home_map_tl);
        // The map home's tabs fill in asynchronously, so at least two must exist before the
        // intercity tab is looked up by its text.
        TestHost.waitFor(() -> tabs.getTabCount() > 1);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("城际专线".equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
            }
        }
        // The intercity home's views are present only after its tab is selected, hence the wait
        // before picking.
        TestHost.waitFor(() -> map.findViewById(R.id.chose_start) != null);
        pickStation(map, R.id.chose_start, "宁波站");
    }

    @Test
    public void stationPickerSortsByInitialFiltersByPinyinAndReturnsTappedStation() {
        // Flag 1 opens the picker for the drop-off station, as the hint text shows.
        SelectStationActivity picker = Robolectric.buildActivity(SelectStationActivity.class,
                new Intent().putExtra("flag", 1)).setup().get();
        assertEquals("请选择您的下车站点", text(picker, R.id.hint));
        // Four stations come back; rows 0 and 3 show their initial tags H and S while row 1 hides
        // its own.
        TestHost.waitFor(() -> rows(picker, R.id.swipe_recycler_view).size() == 4);
        List<View> rows = rows(picker, R.id.swipe_recycler_view);
        assertEquals("H", text(rows.get(0), R.id.tag_tv));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.tag_tv).getVisibility());
        assertEquals("宁波站", text(rows.get(2), R.id.name_tv));
        assertEquals("S", text(rows.get(3), R.id.tag_tv));

        ((EditText) picker.findViewById(R.id.edit_station)).setText("sxb");
        rows = rows(picker, R.id.swipe_recycler_view);
        assertEquals(1, rows.size());
        rows.get(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Station picked = (Station) shadowOf(picker).getResultIntent().getSerializableExtra("station");
        assertEquals(104, picked.id);
        assertEquals("S", picked.firstLetter);
    }

    @Test
    public void schedulesShowSevenDaysFromRequestedDayAndOpenOrderForm() {
        // Stations 101 to 103, two days ahead.
        BanciInfoActivity list = schedules(101, 103, 2);
        TabLayout tabs = list.findViewById(R.id.tab_tl);
        assertEquals(7, tabs.getTabCount());
        assertEquals(2, tabs.getSelectedTabPosition());
        // The first tab is today, so the selected tab index equals the days passed in.
        assertTrue(tabs.getTabAt(0).getText().toString().endsWith("今天"));

        // The 13:00 departure shows four seats left and 12:30 in its accept-time field; the 18:30
        // row cannot be tapped.
        View sold = scheduleRow(list, "13:00");
        assertEquals("杭州-宁波专线", text(rows(visiblePage(list), R.id.swipe_recycler_view).get(0), R.id.title));
        assertEquals("余票4张", text(sold, R.id.left_ticket));
        assertEquals("12:30", text(sold, R.id.accept_time));
        assertFalse(scheduleRow(list, "18:30").isClickable());
        sold.performClick();
        BanciInfo info = (BanciInfo) shadowOf(list).getNextStartedActivity().getSerializableExtra("banciInfo");
        assertEquals(302, info.id);
        assertEquals(4, info.seats);
        // The schedule's time is the chosen day's date joined with the row's hour, parsed the same
        // way.
        assertEquals(TimeUtil.parseTime("yyyy-MM-dd HH:mm", day("yyyy-MM-dd", 2) + " 13:00"), info.time);
        assertEquals("杭州东站西广场", info.startAddress);

        // add and sub move the selected day by one tab: from 2, one add gives 3 and three subs
        // give 0, where sub turns disabled.
        list.findViewById(R.id.add).performClick();
        assertEquals(3, tabs.getSelectedTabPosition());
        for (int i = 0; i < 3; i++) {
            list.findViewById(R.id.sub).performClick();
        }
        assertEquals(0, tabs.getSelectedTabPosition());
        assertFalse(list.findViewById(R.id.sub).isEnabled());
    }

    @Test
    public void orderWithCouponFromListIsPaidFromBalanceAndShownPaid() {
        PersenalServiceEndpoints.data(backend).addFlow(passenger.id, "充值", 500);
        // The balance is read after the top-up so the final check relies on no starting amount.
        double balance = PersenalServiceEndpoints.data(backend).account(passenger.id).balance;
        CreateActivity form = form(101, 103, "08:30");
        assertEquals("13900000013", text(form, R.id.input_phone));
        // One add makes two seats at 68 each, ¥136.0; coupon 12 brings it to 124.0, shown without
        // the currency sign.
        form.findViewById(R.id.add).performClick();
        assertEquals("¥136.0", text(form, R.id.price));
        pickCoupon(form, COUPON_12);
        assertEquals("124.0", text(form, R.id.price));

        Dialog sheet = create(form);
        // The pay sheet shows the same amount with two decimals.
        assertEquals("¥124.00", text(sheet.findViewById(R.id.money)));
        sheet.findViewById(R.id.yue_pay_tv).performClick();
        TestHost.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        State.Order order = lastOrder();
        assertTrue(order.paid);
        // The stored order must carry what the form showed: two tickets and 124 yuan, with the
        // balance down by exactly 124.
        assertEquals(2, ((Number) order.fields.get("ticketNumber")).intValue());
        assertEquals(124.0, ((Number) order.fields.get("money")).doubleValue(), 0.001);
        assertEquals(balance - 124, PersenalServiceEndpoints.data(backend).account(passenger.id).balance, 0.001);

        OperationSucActivity done = Robolectric.buildActivity(OperationSucActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        // The success screen's jump button opens the order screen, which must show the paid
        // status, tomorrow's 08:30 and a cancel button.
        done.findViewById(R.id.direct_jump_btn).performClick();
        CitylineActivity screen = orderScreen(shadowOf(done).getNextStartedActivity(), "已支付");
        assertEquals("宁波站", text(screen, R.id.end_station));
        assertEquals(day("yyyy-MM-dd", 1) + " 08:30", text(screen, R.id.book_time));
        assertEquals("¥124.0", text(screen, R.id.order_money));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cancel_order).getVisibility());
    }

    @Test
    public void alipayAndWechatAnswerUnpaidAndLeaveOrderUnpaid() {
        CreateActivity form = form(101, 103, "08:30");
        // Alipay closes the form with a failure toast and leaves the order unpaid.
        create(form).findViewById(R.id.alipay_pay_tv).performClick();
        TestHost.waitFor(form::isFinishing);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(lastOrder().paid);

        CreateActivity again = form(101, 103, "08:30");
        create(again).findViewById(R.id.wechat_pay_tv).performClick();
        TestHost.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        // The WeChat intent is built as WXPayEntryActivity; the form must then finish without
        // starting anything else, and the order keeps the unpaid status.
        Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(again).getNextStartedActivity()).setup();
        TestHost.waitFor(again::isFinishing);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(lastOrder().paid);
        assertEquals(CitylineServiceEndpoints.STATUS_UNPAID, lastOrder().status);
    }

    @Test
    public void pickupPointIsTakenOnlyInsideStationFence() {
        CreateActivity form = form(101, 103, "08:30");
        Intent ask = openPlace(form, R.id.start_place);
        WeilanActivity map = Robolectric.buildActivity(WeilanActivity.class, ask).setup().get();
        View confirm = map.findViewById(R.id.confirm_button);
        AMap aMap = ((MapView) map.findViewById(R.id.map_view)).getMap();
        // Confirm is enabled once the map has loaded; moving the camera to 30.30, 120.2126 must
        // disable it, and moving to the inside point must enable it again and fill the address
        // box.
        TestHost.waitFor(confirm::isEnabled);
        aMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(30.30, 120.2126)));
        TestHost.waitFor(() -> !confirm.isEnabled());

        LatLng inside = new LatLng(30.288, 120.215);
        aMap.moveCamera(CameraUpdateFactory.newLatLng(inside));
        TestHost.waitFor(confirm::isEnabled);
        String address = text(map, R.id.edit_search);
        assertFalse(address.isEmpty());
        confirm.performClick();
        // Handing the map's result back must put the same address into the start-place field.
        shadowOf(form).receiveResult(ask, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals(address, text(form, R.id.start_place));

        create(form);
        // The created order's first orderAddressVos entry holds the chosen point's latitude and
        // the same address.
        Map<?, ?> pickup = (Map<?, ?>) ((List<?>) lastOrder().fields.get("orderAddressVos")).get(0);
        assertEquals(inside.latitude, ((Number) pickup.get("latitude")).doubleValue(), 1e-6);
        assertEquals(address, pickup.get("address"));
    }

    @Test
    public void orderScreenFromOrderListFollowsPushesAndOpensFromNotification() {
        // 100 covers one seat at 68.
        PersenalServiceEndpoints.data(backend).addFlow(passenger.id, "充值", 100);
        CreateActivity form = form(101, 103, "08:30");
        create(form).findViewById(R.id.yue_pay_tv).performClick();
        TestHost.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        long orderId = lastOrder().id;

        MyOrderListActivity orders = Robolectric.buildActivity(MyOrderListActivity.class).setup().get();
        TestHost.waitFor(() -> rows(orders, R.id.recyclerView).size() > 1);
        // The order list's second row is tapped, and the intent it starts must carry this order as
        // JSON under citylineOrder.
        rows(orders, R.id.recyclerView).get(1).findViewById(R.id.order_business_ll).performClick();
        Intent open = shadowOf(orders).getNextStartedActivity();
        assertEquals(orderId, new Gson().fromJson(open.getStringExtra("citylineOrder"), CitylineOrder.class).orderId);
        CitylineActivity screen = orderScreen(open, "已支付");
        // Before a driver takes the order, the driver section is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.driver_con).getVisibility());

        TestHost.connectPush();
        // With push connected, moving the order to STATUS_TAKE must update the status text and
        // fill in the driver and car.
        backend.advance(orderId, CitylineServiceEndpoints.STATUS_TAKE);
        TestHost.waitFor(() -> "等待接人".equals(text(screen, R.id.order_status)));
        assertEquals("李师傅", text(screen, R.id.driver_name));
        assertEquals("浙A·C6789", text(screen, R.id.car_no));

        // with no screen observing, the push receiver broadcasts the change and it becomes a notification
        Context app = RuntimeEnvironment.getApplication();
        // The broadcast is limited to the app's own package and carries the order id, the cityline
        // service type and status 10.
        app.sendBroadcast(new Intent(MessageReceiver.MSG_ORDER_STATUS_CHANGE).setPackage(app.getPackageName())
                .putExtra("orderId", orderId).putExtra("serviceType", "cityline").putExtra("status", 10));
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification is posted under the order id cast to int, and its text describes status
        // 10.
        TestHost.waitFor(() -> nm.getNotification((int) orderId) != null);
        Notification note = nm.getNotification((int) orderId);
        assertEquals("司机已开始接人", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Opening the screen from the notification's saved intent must cancel that notification;
        // the screen's back icon then starts the class JumpUtil names.
        CitylineActivity fromNote = orderScreen(shadowOf(note.contentIntent).getSavedIntent(), "等待接人");
        assertNull(nm.getNotification((int) orderId));
        fromNote.findViewById(R.id.left_icon).performClick();
        assertEquals(JumpUtil.getJumpClass().getName(), shadowOf(fromNote).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- rules ----

    @Test
    public void seatCountStaysWithinSeatsLeftAndOverbookingIsRefused() {
        CreateActivity first = form(101, 103, "13:00");
        // Both forms open the 13:00 schedule, which has four seats left, each starting at one seat
        // with sub disabled.
        CreateActivity second = form(101, 103, "13:00");
        View sub = second.findViewById(R.id.sub), add = second.findViewById(R.id.add);
        assertFalse(sub.isEnabled());
        for (int i = 0; i < 3; i++) {
            // Three adds reach four seats, 4 × 68 = ¥272.0, and add turns disabled at the seats
            // left.
            add.performClick();
        }
        assertEquals("4", text(second, R.id.text_number));
        assertFalse(add.isEnabled());
        assertTrue(sub.isEnabled());
        assertEquals("¥272.0", text(second, R.id.price));

        // The first form books three seats, one plus two adds, leaving one, so the second form's
        // four must be refused.
        first.findViewById(R.id.add).performClick();
        first.findViewById(R.id.add).performClick();
        create(first);
        int orders = backend.state().orders(passenger.id).size();
        // Submitted by hand rather than through create(), which would wait for a pay sheet that
        // never appears.
        second.findViewById(R.id.agree_text).performClick();
        second.findViewById(R.id.to_create).performClick();
        TestHost.waitFor(() -> "余票不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(orders, backend.state().orders(passenger.id).size());
    }

    @Test
    public void secondCouponReplacesFirstAndSeatChangeDropsCoupon() {
        CreateActivity form = form(101, 103, "08:30");
        form.findViewById(R.id.add).performClick();
        pickCoupon(form, COUPON_12);
        pickCoupon(form, COUPON_23);
        // The second coupon replaces the first: 136 − 23 = 113, not 136 − 12 − 23 = 101, and the
        // backend stores the same 113.
        assertEquals("113.0", text(form, R.id.price));
        create(form);
        assertEquals(113.0, ((Number) lastOrder().fields.get("money")).doubleValue(), 0.001);

        // Going back to one seat drops the coupon: ¥68.0 and an empty coupon field.
        form.findViewById(R.id.sub).performClick();
        assertEquals("¥68.0", text(form, R.id.price));
        assertEquals("", text(form, R.id.coupon));
    }

    @Test
    public void stationWithoutFenceOffersNoPointChoice() {
        // From 101 to 104 at 23:40, the start station has a fence and the end station does not.
        CreateActivity form = form(101, 104, "23:40");
        assertNotNull(openPlace(form, R.id.start_place));
        // Toasts are cleared so the assertion reads only the end-place tap's toast.
        ShadowToast.reset();
        form.findViewById(R.id.end_place).performClick();
        assertEquals("该站点暂不提供选择地址的功能", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    // ---- helpers ----

    /** Opens the station picker from the home's field, taps the named station and hands the result back. */
    private void pickStation(Activity home, int field, String name) {
        home.findViewById(field).performClick();
        Intent ask = shadowOf(home).getNextStartedActivity();
        SelectStationActivity picker = Robolectric.buildActivity(SelectStationActivity.class, ask).setup().get();
        // The wait repeats the lookup until the named station has been laid out in the picker.
        TestHost.waitFor(() -> row(rows(picker, R.id.swipe_recycler_view), name) != null);
        row(rows(picker, R.id.swipe_recycler_view), name).performClick();
        shadowOf(home).receiveResult(ask, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(name, text(home, field));
    }

    private BanciInfoActivity schedules(long startId, long endId, int days) {
        // The stations are passed as the app's Station objects and the day in the same MM月dd日 form
        // the home sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BanciInfoActivity.class)
                .putExtra("startStation", station(startId)).putExtra("endStation", station(endId))
                .putExtra("day", day("MM月dd日", days));
        return Robolectric.buildActivity(BanciInfoActivity.class, intent).setup().get();
    }

    /** The order form of tomorrow's schedule at hour, opened from the schedule list. */
    private CreateActivity form(long startId, long endId, String hour) {
        // One day ahead means tomorrow's list, so form() always books tomorrow.
        BanciInfoActivity list = schedules(startId, endId, 1);
        scheduleRow(list, hour).performClick();
        return Robolectric.buildActivity(CreateActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private View scheduleRow(BanciInfoActivity list, String hour) {
        // Rows are searched only in the page of the currently selected day.
        TestHost.waitFor(() -> row(rows(visiblePage(list), R.id.swipe_recycler_view), hour) != null);
        return row(rows(visiblePage(list), R.id.swipe_recycler_view), hour);
    }

    private static View visiblePage(BanciInfoActivity list) {
        // Returns the first fragment whose user-visible hint is set and whose view exists, failing
        // the test if no day page qualifies.
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint() && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no visible day");
    }

    /** Taps the place field until the fences have arrived and it opens the map. */
    private static Intent openPlace(CreateActivity form, int field) {
        // A tap that starts nothing leaves no intent to peek, so the next poll taps again; the
        // first started intent ends the wait.
        TestHost.waitFor(() -> {
            form.findViewById(field).performClick();
            return shadowOf(form).peekNextStartedActivity() != null;
        });
        Intent ask = shadowOf(form).getNextStartedActivity();
        assertEquals(WeilanActivity.class.getName(), ask.getComponent().getClassName());
        return ask;
    }

    private static void pickCoupon(CreateActivity form, long couponId) {
        form.findViewById(R.id.coupon).performClick();
        Intent ask = shadowOf(form).getNextStartedActivity();
        // The coupon list must be asked for the cityline service type.
        assertEquals("cityline", ask.getStringExtra("serviceType"));
        SelectCouponActivity list = Robolectric.buildActivity(SelectCouponActivity.class, ask).setup().get();
        TestHost.waitFor(() -> rows(list, R.id.recyclerView).size() >= 2);
        // The row index is the first row whose value is "12" for COUPON_12, otherwise "23"; if
        // none matches, index equals the row count and the get below throws.
        int index = 0;
        for (View row : rows(list, R.id.recyclerView)) {
            if (text(row, R.id.coupon_value).equals(couponId == COUPON_12 ? "12" : "23")) {
                break;
            }
            index++;
        }
        rows(list, R.id.recyclerView).get(index).performClick();
        shadowOf(form).receiveResult(ask, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** Ticks the agreement, creates the order and returns the pay sheet. */
    private static Dialog create(CreateActivity form) {
        // Remembering the latest dialog lets the wait ignore a pay sheet an earlier create() on
        // this form left behind.
        Dialog before = ShadowDialog.getLatestDialog();
        // The agreement is clicked only while the check box is not selected, so a second create()
        // on the same form leaves it selected.
        if (!form.findViewById(R.id.check_box).isSelected()) {
            form.findViewById(R.id.agree_text).performClick();
        }
        assertTrue(form.findViewById(R.id.to_create).isEnabled());
        form.findViewById(R.id.to_create).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.yue_pay_tv) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static CitylineActivity orderScreen(Intent intent, String status) {
        assertEquals(CitylineActivity.class.getName(), intent.getComponent().getClassName());
        CitylineActivity screen = Robolectric.buildActivity(CitylineActivity.class, intent).setup().get();
        // Every order in these tests starts at 杭州东站, so each order screen is checked for it.
        TestHost.waitFor(() -> status.equals(text(screen, R.id.order_status)));
        assertEquals("杭州东站", text(screen, R.id.start_station));
        return screen;
    }

    private State.Order lastOrder() {
        // The newest order is taken as the last in the backend's list; with no orders this throws.
        List<State.Order> orders = backend.state().orders(passenger.id);
        return orders.get(orders.size() - 1);
    }

    private Station station(long id) {
        Gson gson = new Gson();
        // The backend's station is copied into the app's Station type by a JSON round trip, so the
        // extras carry the class the screens read.
        return gson.fromJson(gson.toJson(CitylineServiceEndpoints.data(backend).station(id)), Station.class);
    }

    private static String day(String pattern, int days) {
        // For days 2 this formats now plus 172,800,000 ms.
        return TimeUtil.getTime(pattern, System.currentTimeMillis() + days * DAY);
    }

    /** The rows a list shows, laid out. */
    private static List<View> rows(Object root, int listId) {
        View list = root instanceof Activity ? ((Activity) root).findViewById(listId) : ((View) root).findViewById(listId);
        RecyclerView rv = ((SwipeRecyclerView) list).getRecyclerView();
        // The list is measured and laid out in a fixed 1080 × 5000 pixel box so it creates its row
        // views; rows below 5000 pixels are not returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            rows.add(rv.getChildAt(i));
        }
        return rows;
    }

    /**
     * Returns the first row that holds a TextView with exactly this text anywhere inside it, or
     * null.
     */
    private static View row(List<View> rows, String text) {
        for (View r : rows) {
            if (hasText(r, text)) {
                return r;
            }
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
        // Searches depth first through nested groups.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String text(Object root, int id) {
        // The root must be an Activity or a View; anything else throws ClassCastException.
        return text(root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
