/*
 * Robolectric tests follow a carpool booking from the home screen to a stored order. They cover
 * the home (PincheMainActivity), the fence station picker (WeilanActivity), the schedule pager
 * (BanciInfoActivity) and the order form (CreateActivity). setUp starts the backend and places the
 * passenger at 30.245853, 120.146290 in 杭州市, inside the 西湖片区 fence. Screens opened through
 * Carpool.start or Carpool.open are destroyed in tearDown before TestHost closes its own. The
 * helpers build on each other: schedules() taps the home's first line, rows() loads one day's
 * page, and form() taps tomorrow's first run. Results between screens are handed on by hand with
 * receiveResult.
 */
package com.garvoza.pinche.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.evterel.common.activity.LoginActivity;
import com.evterel.common.entity.Station;
import com.evterel.component.widget.SwipeRecyclerView;
import com.garvoza.pinche.Carpool;
import com.garvoza.pinche.R;
import com.garvoza.pinche.entity.BanciInfo;
import com.garvoza.pinche.fragment.BanciInfoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import backend.Backend;
import backend.PincheServiceEndpoints;
import backend.Request;
import backend.State;
import testsupport.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the carpool home to the order: stations picked in fences, a day's schedules, the order form. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /**
     * Path of the order creation request, used to pick that request out of the backend's log.
     */
    private static final String ORDER = "api/v1/carpool/passenger/order";

    private Backend backend;

    @After
    public void tearDown() {
        // Carpool keeps its own list of opened screens, separate from the ones TestHost closes.
        Carpool.closeAll();
        TestHost.closeScreens();
    }

    @Before
    public void setUp() {
        backend = TestHost.start();
        // Every picker test depends on this point lying inside 西湖片区 (station 101).
        TestHost.locate(30.245853, 120.146290, "杭州市", "0571");
    }

    @Test
    public void homePicksStartAndEndInFencesAndADayThenAsksForThatDaysSchedules() {
        TestHost.login("13800001201");
        PincheMainActivity home = Carpool.start(PincheMainActivity.class, new Intent()).get();

        home.findViewById(R.id.chose_end).performClick();
        // Tapping the end before any start must give a toast instead of opening a picker.
        assertEquals("请先选择出发地", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.chose_start).performClick();
        Intent pickStart = shadowOf(home).getNextStartedActivity();
        // flag 0 asks for a start station.
        assertEquals(0, pickStart.getIntExtra("flag", -1));
        // the pin stands on the passenger's position, inside the 西湖片区 fence
        WeilanActivity start = Carpool.<WeilanActivity>open(pickStart).get();
        TestHost.waitFor(() -> start.findViewById(R.id.confirm_button).isEnabled());
        start.findViewById(R.id.confirm_button).performClick();
        // Robolectric does not pass results between activities by itself, so the picker's result
        // is handed to the home by hand.
        shadowOf(home).receiveResult(pickStart, shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());

        home.findViewById(R.id.chose_end).performClick();
        Intent pickEnd = shadowOf(home).getNextStartedActivity();
        // The end picker is told the chosen start station, 101.
        assertEquals(101, pickEnd.getLongExtra("startStationId", 0));
        WeilanActivity end = Carpool.<WeilanActivity>open(pickEnd).get();
        end.findViewById(R.id.text_search).performClick();
        Intent search = shadowOf(end).getNextStartedActivity();
        assertEquals("送我到哪儿", search.getStringExtra("hint"));
        PoiItem square = new PoiItem("p1", new LatLonPoint(31.231706, 121.472644), "人民广场", "人民大道");
        // -1 is Activity.RESULT_OK; the search answers with a point of interest at 人民广场.
        shadowOf(end).receiveResult(search, -1, new Intent().putExtra("poiItem", square));
        TestHost.waitFor(() -> end.findViewById(R.id.confirm_button).isEnabled());
        end.findViewById(R.id.confirm_button).performClick();
        shadowOf(home).receiveResult(pickEnd, shadowOf(end).getResultCode(), shadowOf(end).getResultIntent());
        // The home shows the place's name, not the name of its fence.
        assertEquals("人民广场", ((TextView) home.findViewById(R.id.chose_end)).getText().toString());

        home.findViewById(R.id.chose_time).performClick();
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        // The picker's DatePicker is found inside the dialog and set to two days after today.
        find(picker.getWindow().getDecorView(), DatePicker.class)
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // For example, a date of 5 March formats as "03月05日", and the home's time text must start
        // with it.
        String dayText = new SimpleDateFormat("MM月dd日").format(day.getTime());
        TestHost.waitFor(() -> ((TextView) home.findViewById(R.id.chose_time)).getText().toString().startsWith(dayText));
        home.findViewById(R.id.query_line).performClick();

        Intent schedules = shadowOf(home).getNextStartedActivity();
        assertEquals(BanciInfoActivity.class.getName(), schedules.getComponent().getClassName());
        Station from = (Station) schedules.getSerializableExtra("startStation");
        Station to = (Station) schedules.getSerializableExtra("endStation");
        assertEquals(101, from.id);
        assertEquals("西湖片区", from.stationName);
        assertEquals(201, to.id);
        assertEquals("人民广场片区", to.stationName);
        assertEquals(dayText, schedules.getStringExtra("day"));
        BanciInfoActivity list = Carpool.<BanciInfoActivity>open(schedules).get();
        // Tab 0 is today, so tab 2 is the day picked, two days ahead.
        assertEquals(2, ((TabLayout) list.findViewById(R.id.tab_tl)).getSelectedTabPosition());
    }

    @Test
    public void homeSendsGuestsToLoginAndOffersAnUnfinishedOrder() {
        PincheMainActivity guest = Carpool.start(PincheMainActivity.class, new Intent()).get();
        RecyclerView lines = guest.findViewById(R.id.recycler_view);
        TestHost.waitFor(() -> lines.getChildCount() > 0);
        // A guest's taps on start, end, time and the first line must each lead to LoginActivity.
        for (View tapped : new View[]{guest.findViewById(R.id.chose_start), guest.findViewById(R.id.chose_end),
                guest.findViewById(R.id.chose_time), lines.getChildAt(0)}) {
            tapped.performClick();
            assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        }

        TestHost.login("13800001202");
        // The order is created through the API and left unpaid, so the next home screen must offer
        // it.
        long orderId = Carpool.book(1);
        PincheMainActivity home = Carpool.start(PincheMainActivity.class, new Intent()).get();
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还有订单未完成，是否继续行程?", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(CreateInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(orderId, next.getLongExtra("orderId", 0));
        // The home finishes itself once it hands over to the unfinished order.
        assertTrue(home.isFinishing());
    }

    @Test
    public void pinOutsideEveryFenceIsRefusedAndInsideAFenceGivesThatFencesStation() {
        TestHost.login("13800001203");
        WeilanActivity pick = Carpool.start(WeilanActivity.class, new Intent().putExtra("flag", 0)).get();
        View confirm = pick.findViewById(R.id.confirm_button);
        MapView map = pick.findViewById(R.id.map_view);
        TestHost.waitFor(confirm::isEnabled);

        // This point lies outside every fence, so the confirm button must be disabled.
        Carpool.dragTo(map, new LatLng(30.24, 120.19));
        TestHost.waitFor(() -> !confirm.isEnabled());
        // Dragging back inside a fence, here 杭州东站片区, enables confirm again.
        Carpool.dragTo(map, new LatLng(30.29, 120.21));
        TestHost.waitFor(confirm::isEnabled);
        confirm.performClick();

        Station station = (Station) shadowOf(pick).getResultIntent().getSerializableExtra("station");
        assertEquals(102, station.id);
        assertEquals("杭州东站片区", station.stationName);
        // The station carries the pin's exact position and the search bar's address, not the
        // fence's own data.
        assertEquals(map.getMap().getCameraPosition().target.latitude, station.latitude, 1e-9);
        assertEquals(map.getMap().getCameraPosition().target.longitude, station.longitude, 1e-9);
        assertEquals(((TextView) pick.findViewById(R.id.text_search)).getText().toString(), station.address);
    }

    @Test
    public void airLineShowsSevenDaysAndADaysSchedulesOpenTheOrderForm() {
        TestHost.login("13800001204");
        BanciInfoActivity list = schedules();
        TabLayout tabs = list.findViewById(R.id.tab_tl);
        assertEquals(7, tabs.getTabCount());
        // Seven day tabs, and the first one is labelled 今天.
        assertTrue(tabs.getTabAt(0).getText().toString().endsWith("今天"));
        assertEquals(0, tabs.getSelectedTabPosition());
        // On the first day the back button is disabled; the forward button moves to tab 1.
        assertFalse(list.findViewById(R.id.sub).isEnabled());
        list.findViewById(R.id.add).performClick();
        assertEquals(1, tabs.getSelectedTabPosition());

        RecyclerView rows = rows(list, 1);
        // Tomorrow's page has four runs.
        assertEquals(4, rows.getAdapter().getItemCount());
        View first = rows.getChildAt(0);
        assertEquals("杭州西湖-上海人民广场", text(first, R.id.title));
        assertEquals("07:00 - 09:30", text(first, R.id.time_zone));
        assertEquals("¥80.0", text(first, R.id.price_text));
        // price_text is the current price and price_stroke the struck-out one.
        assertEquals("¥100", text(first, R.id.price_stroke));
        assertEquals("余票：充足", text(first, R.id.tv_remain_ticket));
        View soldOut = rows.getChildAt(1);
        assertEquals("余票：0张", text(soldOut, R.id.tv_remain_ticket));
        assertEquals(View.VISIBLE, soldOut.findViewById(R.id.iv_sold_out).getVisibility());
        // A sold-out row gets no click listener, so it cannot be booked.
        assertFalse(soldOut.hasOnClickListeners());
        // A run that is neither plentiful nor sold out shows a one-digit seat count.
        assertTrue(text(rows.getChildAt(2), R.id.tv_remain_ticket).matches("余票：\\d张"));

        first.performClick();
        Intent form = shadowOf(list).getNextStartedActivity();
        BanciInfo info = (BanciInfo) form.getSerializableExtra("banciInfo");
        // The form receives the line, the fence stations and the price of the row that was tapped.
        assertEquals(301, info.lineId);
        assertEquals(101, info.startId);
        assertEquals(201, info.endId);
        assertEquals(80.0, info.price, 0);
    }

    @Test
    public void rowsPastTheirSalesDeadlineAreGreyedAndNotBookableEvenWhenSoldOut() {
        TestHost.login("13800001205");
        // 3 * 24 * 60 = 4320 minutes, or three days, before departure, so every run on today's
        // page is already past its sales deadline.
        PincheServiceEndpoints.data(backend).json.addProperty("stopMinutes", 3 * 24 * 60);
        try {
            BanciInfoActivity list = schedules();
            RecyclerView rows = rows(list, 0);
            for (int i = 0; i < 3; i++) {
                View row = rows.getChildAt(i);
                assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
                // A greyed row shows its own image, and the sold-out mark stays hidden even on a
                // sold-out run.
                assertEquals(View.GONE, row.findViewById(R.id.iv_sold_out).getVisibility());
                assertFalse(row.isClickable());
            }
        } finally {
            // Restored to 30 minutes even if an assertion fails.
            PincheServiceEndpoints.data(backend).json.addProperty("stopMinutes", 30);
        }
    }

    @Test
    public void orderFormNeedsAgreementAndElevenDigitPhoneThenBooksTheSeats() {
        State.Passenger passenger = TestHost.login("13800001206");
        CreateActivity form = form();
        View create = form.findViewById(R.id.to_create);
        TextView phone = form.findViewById(R.id.input_phone);
        // The phone field is filled in with the logged-in passenger's number.
        assertEquals("13800001206", phone.getText().toString());
        assertEquals("¥80.00", text(form, R.id.price));
        // Create stays disabled until the agreement box is checked.
        assertFalse(create.isEnabled());
        form.findViewById(R.id.check_box).performClick();
        assertTrue(create.isEnabled());
        form.findViewById(R.id.add).performClick();
        // Two seats at ¥80 give ¥160.00.
        assertEquals("¥160.00", text(form, R.id.price));

        // Ten digits must be refused before any request is sent.
        phone.setText("1390000123");
        create.performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        // Identity comparison limits the check to order requests from this passenger.
        assertTrue(backend.requests().stream().noneMatch(r -> r.path.equals(ORDER) && r.caller() == passenger));
        phone.setText("13900001234");
        create.performClick();
        TestHost.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);

        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(CreateInfoActivity.class.getName(), next.getComponent().getClassName());
        State.Order order = backend.state().order(next.getLongExtra("orderId", 0));
        assertEquals(passenger.id, order.passengerId);
        assertEquals(1, order.status);
        // The stored order has two seats, the edited phone, full addresses including district, and
        // money equal to 2 × 80.
        assertEquals(2, ((Number) order.fields.get("ticketNumber")).intValue());
        assertEquals("13900001234", order.fields.get("passengerPhone"));
        assertEquals("杭州市西湖区北山街", order.fields.get("startAddress"));
        assertEquals("上海市黄浦区人民大道", order.fields.get("endAddress"));
        assertEquals(160.0, ((Number) order.fields.get("money")).doubleValue(), 0);
        assertTrue(form.isFinishing());
    }

    @Test
    public void seatsStopAtTheServersLimitAndMoreTypedInIsRefusedByTheServer() {
        TestHost.login("13800001207");
        CreateActivity form = form();
        form.findViewById(R.id.check_box).performClick();
        View add = form.findViewById(R.id.add);
        // Three taps take the count from 1 to 4, the limit the server gave.
        for (int i = 0; i < 3; i++) {
            add.performClick();
        }
        assertEquals("4", text(form, R.id.edit_number));
        // At the limit, add is disabled; a further tap only gives a toast.
        assertFalse(add.isEnabled());
        add.performClick();
        assertEquals("已经是最大购买数了", ShadowToast.getTextOfLatestToast());
        assertEquals("4", text(form, R.id.edit_number));
        // Four seats at ¥80 give ¥320.00.
        assertEquals("¥320.00", text(form, R.id.price));

        ((TextView) form.findViewById(R.id.edit_number)).setText("6");
        form.findViewById(R.id.to_create).performClick();
        // The count of two shows that the server's refusal produced a second toast with the same
        // text.
        TestHost.waitFor(() -> "已经是最大购买数了".equals(ShadowToast.getTextOfLatestToast())
                && ShadowToast.shownToastCount() == 2);
        Request request = backend.lastRequest(ORDER);
        // The request still carried 6, and the form stays open.
        assertEquals("6", request.param("ticketNumber"));
        assertFalse(form.isFinishing());
    }

    /** The home screen's first air line (西湖片区 → 人民广场片区) tapped: its schedule pager. */
    private static BanciInfoActivity schedules() {
        PincheMainActivity home = Carpool.start(PincheMainActivity.class, new Intent()).get();
        RecyclerView lines = home.findViewById(R.id.recycler_view);
        TestHost.waitFor(() -> lines.getChildCount() > 0);
        lines.getChildAt(0).performClick();
        return Carpool.<BanciInfoActivity>open(shadowOf(home).getNextStartedActivity()).get();
    }

    /** The schedule rows of the pager's page (day) once loaded. */
    private static RecyclerView rows(BanciInfoActivity list, int page) {
        ViewPager pager = list.findViewById(R.id.view_pager);
        pager.setCurrentItem(page);
        // instantiateItem returns the pager's fragment for that page, which gives access to its
        // list.
        BanciInfoFragment fragment = (BanciInfoFragment) pager.getAdapter().instantiateItem(pager, page);
        TestHost.waitFor(() -> fragment.getView() != null);
        RecyclerView rows = ((SwipeRecyclerView) fragment.getView().findViewById(R.id.swipe_recycler_view)).getRecyclerView();
        // Waits until more than three items are loaded and at least three rows are laid out,
        // because callers read children 0 to 2.
        TestHost.waitFor(() -> rows.getAdapter().getItemCount() > 3 && rows.getChildCount() >= 3);
        return rows;
    }

    /** The order form of tomorrow's first run, its seat limit loaded. */
    private CreateActivity form() {
        BanciInfoActivity list = schedules();
        rows(list, 1).getChildAt(0).performClick();
        CreateActivity form = Carpool.<CreateActivity>open(shadowOf(list).getNextStartedActivity()).get();
        // Expects the form to have shown a dialog, and waits until it is gone before the seat
        // limit is read.
        TestHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return form;
    }

    private static String text(Object parent, int id) {
        // parent must be a View or an Activity; anything else throws ClassCastException.
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((Activity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * Depth-first search in pre-order that returns the first view of the given type, or null if
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
