/*
 * Robolectric tests of booking a coach ticket: listing the runs between two stations, opening a
 * run's detail screen, paying from the balance or through WeChat, and the checks that refuse a
 * booking. Each test starts TestHost, places the user in Hangzhou, signs in with its own phone and
 * schedules runs through Runs.depart. detail() builds the detail screen for a trip from station
 * 401 and waits until the line is shown. next() polls the application for the screen just started.
 * After each payment, the backend's order and account state is checked.
 */
package com.garvoza.bus;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.calvinia.trip.android.client.wxapi.WXPayEntryActivity;
import com.evterel.common.activity.OperationSucActivity;
import com.evterel.component.app.XApp;
import com.evterel.component.widget.SwipeRecyclerView;
import com.garvoza.bus.activity.LineDetailActivity;
import com.garvoza.bus.activity.QueryResultActivity;
import com.garvoza.bus.activity.TicketDetailActivity;
import com.garvoza.bus.entity.BanciInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import backend.Backend;
import backend.BusServiceEndpoints;
import backend.PersenalServiceEndpoints;
import backend.State;
import testsupport.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoachBookingTest {

    @After
    public void closeScreens() {
        TestHost.closeScreens();
    }

    private Backend b;

    @Before
    public void setUp() {
        b = TestHost.start();
        TestHost.locate(30.27, 120.15, "杭州市", "330100");
    }

    @Test
    public void todaysRunsBetweenTwoStationsAreListedAndOpen() {
        TestHost.login("13700000411");
        // Three runs are scheduled, and the list must hold all three before any row is read.
        Runs.depart(b, 601, 60, 0, 40);
        Runs.depart(b, 602, 120, 0, 40);
        Runs.depart(b, 603, 180, 0, 40);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QueryResultActivity.class)
                .putExtra("startStation", Runs.station(b, 401)).putExtra("endStation", Runs.station(b, 404));
        QueryResultActivity a = Robolectric.buildActivity(QueryResultActivity.class, intent).setup().get();
        RecyclerView list = ((SwipeRecyclerView) a.findViewById(R.id.swipe_recycler_view)).getRecyclerView();
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 3);
        Runs.frames();

        // The schedule query must ask for today in yyyy-MM-dd form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                b.lastRequest("api/v1/bus/country/passenger/schedule/query").param("day"));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The row title joins the line name with the run's time as the backend holds it.
        assertEquals("杭州-桐庐 " + BusServiceEndpoints.data(b).schedule(601).time, text(row, R.id.banci_name));
        assertEquals("杭州汽车客运中心", text(row, R.id.current_station));
        // The distance depends on the location set in setUp, so only its format with one decimal
        // place is checked.
        assertTrue(text(row, R.id.distance).matches("距您\\d+\\.\\dkm"));
        assertEquals("35.0", text(row, R.id.money));

        row.performClick();
        Intent next = Runs.delivered(shadowOf(a).getNextStartedActivity());
        assertEquals(LineDetailActivity.class.getName(), next.getComponent().getClassName());
        BanciInfo run = (BanciInfo) next.getSerializableExtra("banciInfo");
        assertEquals(601, run.id);
        // The run handed to the detail screen carries its four line stations.
        assertEquals(4, run.lineStations.size());
    }

    @Test
    public void seatsBookedOnARunArePaidFromTheBalanceAndLeadToTheTicket() {
        State.Passenger p = TestHost.login("13700000412");
        // With 100 in the balance, two tickets at 35.0 cost 70 and leave the 30.0 checked below.
        PersenalServiceEndpoints.data(b).account(p.id).balance = 100;
        Runs.depart(b, 601, 60, 0, 40);
        LineDetailActivity a = detail(601, 404);
        // the run's four stations and the passenger's own position
        assertEquals(5, ((MapView) a.findViewById(R.id.map_view)).getMap().getMapScreenMarkers().size());
        // Starting from one ticket, one click makes two: 2 × 35.0 = 70.0, which matches
        // ticketNumber 2 below.
        a.findViewById(R.id.add_ticket).performClick();
        assertEquals("70.0", text(a, R.id.money));

        Dialog pay = pay(a);
        // The pay dialog shows the same 70 with two decimals.
        assertEquals("¥70.00", text(pay, R.id.money));
        pay.findViewById(R.id.yue_pay_tv).performClick();

        Intent suc = next();
        assertEquals(OperationSucActivity.class.getName(), suc.getComponent().getClassName());
        // The order id reaches the test only through the success screen's intent.
        long orderId = suc.getLongExtra("orderId", 0);
        State.Order order = b.state().order(orderId);
        assertTrue(order.paid);
        assertEquals(2, ((Number) order.fields.get("ticketNumber")).intValue());
        assertEquals("13700000412", order.fields.get("passengerPhone"));
        // 100 − 70 leaves 30.
        assertEquals(30.0, PersenalServiceEndpoints.data(b).account(p.id).balance, 0.001);

        // the success screen leads on to the paid ticket
        OperationSucActivity done = Robolectric.buildActivity(OperationSucActivity.class, suc).setup().get();
        // The jump button must both start the ticket screen for the same order and finish the
        // success screen.
        done.findViewById(R.id.direct_jump_btn).performClick();
        Intent ticket = next();
        assertEquals(TicketDetailActivity.class.getName(), ticket.getComponent().getClassName());
        assertEquals(orderId, ticket.getLongExtra("orderId", 0));
        assertTrue(done.isFinishing());
    }

    @Test
    public void wechatPaymentAnsweringUnpaidLeavesTheTicketToPay() {
        State.Passenger p = TestHost.login("13700000413");
        Runs.depart(b, 601, 60, 0, 40);
        LineDetailActivity a = detail(601, 404);
        // WeChat payment passes through the app's WXPayEntryActivity, built here so that it
        // answers and then opens the ticket.
        pay(a).findViewById(R.id.wechat_pay_tv).performClick();

        Intent wechat = next();
        assertEquals(WXPayEntryActivity.class.getName(), wechat.getComponent().getClassName());
        Robolectric.buildActivity(WXPayEntryActivity.class, wechat).setup();
        Intent ticket = next();
        assertEquals(TicketDetailActivity.class.getName(), ticket.getComponent().getClassName());
        State.Order order = b.state().order(ticket.getLongExtra("orderId", 0));
        assertEquals(p.id, order.passengerId);
        // The order exists for this passenger but stays unpaid.
        assertFalse(order.paid);
    }

    @Test
    public void bookingKeepsToOneTicketAtLeastTheSeatsLeftThePhoneAndTheSalesStop() {
        State.Passenger p = TestHost.login("13700000414");
        // This run has fewer seats left than the three tickets booked below, so to_pay is refused
        // with the shortage toast.
        Runs.depart(b, 602, 90, 0, 2);
        LineDetailActivity a = detail(602, 403);
        // One ticket is the floor: sub_ticket at 1 leaves the count at 1 and disables itself.
        a.findViewById(R.id.sub_ticket).performClick();
        assertEquals("1", text(a, R.id.number));
        assertFalse(a.findViewById(R.id.sub_ticket).isEnabled());
        a.findViewById(R.id.add_ticket).performClick();
        a.findViewById(R.id.add_ticket).performClick();
        // 1 + 2 clicks make 3 tickets, and 3 × 35.0 = 105.0; the price is shown even though the
        // seats run short.
        assertEquals("105.0", text(a, R.id.money));
        refused(a, "余票不足");

        // Back to two tickets so the seat check no longer blocks, and the phone is what gets
        // refused next.
        a.findViewById(R.id.sub_ticket).performClick();
        // A phone in a landline format is written to the preferences the screen reads when it
        // books.
        XApp.getEditor().putString("passenger_phone", "0571-8888").commit();
        refused(a, "乘客手机号不正确");

        XApp.getEditor().putString("passenger_phone", "13700000414").commit();
        // A valid phone is restored first, so on this second run only its stopped sales refuse the
        // booking.
        Runs.depart(b, 605, 5, 10, 30);
        refused(detail(605, 405), "该班次已停止售票");
        // None of the three refusals created an order.
        assertTrue(b.state().orders(p.id).isEmpty());
    }

    /** The run's detail screen opened from the list for a trip from 401 to the end station, once its stations are in. */
    private LineDetailActivity detail(long scheduleId, long endStationId) {
        // The run carries only its id and its line's ticket price; the screen loads the rest, and
        // the wait on line_name marks that load as done.
        BusServiceEndpoints.Data d = BusServiceEndpoints.data(b);
        BanciInfo run = new BanciInfo();
        run.id = scheduleId;
        run.money = d.line(d.schedule(scheduleId).lineId).ticket;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LineDetailActivity.class)
                .putExtra("banciInfo", run).putExtra("startStation", Runs.station(b, 401))
                .putExtra("endStation", Runs.station(b, endStationId));
        LineDetailActivity a = Robolectric.buildActivity(LineDetailActivity.class, intent).setup().get();
        TestHost.waitFor(() -> !text(a, R.id.line_name).isEmpty());
        return a;
    }

    /** Books with to_pay and waits for the pay dialog. */
    private static Dialog pay(LineDetailActivity a) {
        a.findViewById(R.id.to_pay).performClick();
        // Waits for a dialog that has the balance entry, so any other dialog is not taken for the
        // pay dialog.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.yue_pay_tv) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void refused(LineDetailActivity a, String message) {
        a.findViewById(R.id.to_pay).performClick();
        // Polls because the refusal toast may come only after the screen's checks have run.
        TestHost.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Intent next() {
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it took; getNextStartedActivity
        // removes it, so calling it again after the wait would not return the same intent.
        TestHost.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String text(Object parent, int id) {
        // Accepts a View, a Dialog or an Activity; anything else fails the cast to Activity.
        View v = parent instanceof View ? ((View) parent).findViewById(id)
                : parent instanceof Dialog ? ((Dialog) parent).findViewById(id)
                : ((android.app.Activity) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }
}
