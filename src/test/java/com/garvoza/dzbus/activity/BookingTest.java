/*
 * Tests booking a custom bus run through its screens. QueryStationActivity lists the lines between
 * two cities and shows a stop sheet, a DialogFragment tagged "tag" with a boarding tab and an
 * alighting tab; confirming it starts QueryBusActivity with the chosen stops. The runs page lists
 * each day's runs with tickets left and closed runs. ScanBuyActivity opens from a driver's code,
 * and DZBusConfirmOrderActivity checks phone, ticket count and agreement, counts down the time
 * left to pay and takes payment. Tests share the page and sheet fields, and those that change
 * backend JSON settings restore them in finally blocks.
 */
package com.garvoza.dzbus.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.*;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.evterel.common.CommonService;
import com.evterel.common.activity.OperationSucActivity;
import com.evterel.component.Config;
import com.evterel.component.network.ApiManager;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.entity.QueryBusListBean;
import com.google.gson.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.*;
import java.util.Map;

import backend.*;
import testsupport.TestHost;

import static com.garvoza.dzbus.Dz.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Booking a run: the lines between two cities, the stop sheet, the runs by day, a driver's code, the order form and its payment. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    @After
    public void closeScreens() {
        TestHost.closeScreens();
    }

    /**
     * The path of the run-list request, which the paging check filters backend requests on.
     */
    private static final String RUNS = "api/v1/bus/country/passenger/schedule/rsa/queryList";

    private Backend backend;
    private State.Passenger passenger;
    /**
     * Set by lines, runs and the scan test; sheet, confirm and runs read the screen from it.
     */
    private Activity page;
    /**
     * Set by stops; tap, sheetList and confirm use it, so stops must be called before them in each
     * test.
     */
    private DialogFragment sheet;

    @Before
    public void setUp() {
        backend = TestHost.start();
        passenger = TestHost.login("13800002201");
    }

    @Test
    public void lineOpensStopSheetThenRuns() {
        // Line id -1 with tomorrow's date; the list for this city pair holds exactly one line.
        lines("绍兴市", "0575", "宁波市", "0574", day(1), -1);
        RecyclerView lines = list(page, R.id.query_station_srv);
        TestHost.waitFor(() -> lines.getAdapter().getItemCount() == 1);
        // Title, subtitle, first and last times of the row are joined without separators into the
        // single expected string.
        View row = row(lines, 0);
        assertEquals("杭甬专线(绍兴市/上车点)早班 09:10末班 00:30", text(row, R.id.query_station_item_tv_title)
                + text(row, R.id.query_station_item_tv_subtitle) + text(row, R.id.query_station_item_tv_from)
                + text(row, R.id.query_station_item_tv_to));
        // Tapping the line opens the stop sheet; the arrow marks show the preset boarding stop at
        // index 1 and alighting at the last stop.
        row.findViewById(R.id.query_station_item_rl).performClick();
        assertEquals("杭州东站 绍兴北站↑ 余姚北站 宁波站", stops(0));
        assertEquals("杭州东站 绍兴北站 余姚北站 宁波站↓", stops(1));
        // Alighting index 2 is 余姚北站, which is why endId 15 and its address go to the runs page.
        tap(1, 2);
        Intent runs = confirm();
        assertEquals(QueryBusActivity.class.getName(), runs.getComponent().getClassName());
        assertEquals(day(1) + " 14 绍兴北站 2 15 宁波市余姚市城北路", runs.getStringExtra("day") + " " + runs.getLongExtra("startId", 0)
                + " " + runs.getStringExtra("startName") + " " + runs.getIntExtra("startSequence", 0) + " "
                + runs.getLongExtra("endId", 0) + " " + runs.getStringExtra("endAddress"));
    }

    @Test
    public void alightingMustFollowBoarding() {
        // No line row is tapped here: with line id 21 passed, stops(0) still finds the sheet
        // shown.
        lines("杭州市", "0571", "宁波市", "0574", day(0), 21);
        assertEquals("杭州东站↑ 绍兴北站 余姚北站 宁波站", stops(0));
        // Boarding at 3, alighting at 1, then boarding at 2 leaves boarding at index 2 and no
        // alighting mark: the earlier alighting stop is not kept.
        tap(0, 3);
        tap(1, 1);
        tap(0, 2);
        assertEquals("杭州东站 绍兴北站 余姚北站↑ 宁波站", stops(0));
        assertEquals("杭州东站 绍兴北站 余姚北站 宁波站", stops(1));
        // With no alighting stop, confirm starts no screen and only asks for one by toast.
        assertNull(confirm());
        assertEquals("请选择下车点", ShadowToast.getTextOfLatestToast());
        tap(1, 3);
        Intent runs = confirm();
        // Boarding 余姚北站 is id 15 and alighting 宁波站 is id 12.
        assertEquals("15-12", runs.getLongExtra("startId", 0) + "-" + runs.getLongExtra("endId", 0));

        // For this pair the page waits until query_station_fl is visible instead of showing a
        // sheet.
        lines("宁波市", "0574", "上海市", "021", day(0), -1);
        TestHost.waitFor(() -> page.findViewById(R.id.query_station_fl).getVisibility() == View.VISIBLE);
    }

    @Test
    public void chosenDaysRunsOpenTheOrderForm() {
        // Nine schedules are added to the first line for hours 9 to 17 with ids 49 to 57; (100 +
        // h) keeps two digits, for example h = 9 gives "109", substring(1) gives "09", hence
        // "09:00". The finally block keeps only the first three.
        JsonArray schedules = DzbusServiceEndpoints.data(backend).json.getAsJsonArray("lines").get(0)
                .getAsJsonObject().getAsJsonArray("schedules");
        for (int h = 9; h <= 17; h++) {
            schedules.add(new JsonParser().parse("{id:" + (40 + h) + ",hour:'" + (100 + h + "").substring(1) + ":00',seats:5,status:0}"));
        }
        try {
            // The third tab, index 2, is selected, and its list holds the three kept runs plus the
            // nine added: 12.
            RecyclerView runs = runs(14, 12, 2);
            assertEquals(2, ((TabLayout) page.findViewById(R.id.tab_tl)).getSelectedTabPosition());
            TestHost.waitFor(() -> runs.getAdapter().getItemCount() == 12);
            // Requests from here on are checked: scrolling to the bottom and moving a day ahead
            // must not ask the run list for any page but 1.
            int before = backend.requests().size();
            runs.scrollBy(0, 100000);
            assertTrue(runs.canScrollVertically(-1));
            page.findViewById(R.id.add).performClick();
            TestHost.waitFor(() -> day(3).equals(backend.lastRequest(RUNS).param("day")));
            for (Request r : backend.requests().subList(before, backend.requests().size())) {
                assertFalse(r.path.equals(RUNS) && !"1".equals(r.param("page")));
            }
            // Going back a day shows day 2 again, whose last run is sold out.
            page.findViewById(R.id.sub).performClick();
            assertTrue(summaries(runs).endsWith("|0张 售罄"));
            View first = row(runs, 0);
            assertEquals("09:00 30张 ¥68.00", text(first, R.id.query_bus_item_tv_time) + " "
                    + text(first, R.id.query_bus_item_tv_ticket) + " " + text(first, R.id.query_bus_item_tv_prise));
            first.performClick();
            QueryBusListBean run = (QueryBusListBean) shadowOf(page).getNextStartedActivity().getSerializableExtra("queryBusListBean");
            // The id combines 31 with the run's epoch day: 31 * 100000 + epochDay, for example
            // epoch day 20000 gives 3,120,000.
            assertEquals(31 * 100000L + LocalDate.now().plusDays(2).toEpochDay(), run.id);
            // Start id, name and address are the extras runs() passed to the page.
            assertEquals("14 绍兴北站 绍兴市柯桥区站前大道", run.startId + " " + run.startStationName + " " + run.startAddress);
        } finally {
            while (schedules.size() > 3) {
                schedules.remove(3);
            }
        }
    }

    @Test
    public void closedRunsAreGreyedAndLast() {
        // stopSaleMinute is the minutes from now to noon four days ahead; at 10:00 that is 4 *
        // 1440 + 120 = 5880.
        JsonObject settings = DzbusServiceEndpoints.data(backend).json;
        // sales of the runs four days ahead stop at 12:00 that day
        settings.addProperty("stopSaleMinute", Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(4).atTime(12, 0)).toMinutes());
        try {
            // Open runs come first and closed ones after, with stop-sale and sold-out told apart
            // by their status icon.
            assertEquals("20张|0张 停售|0张 售罄", summaries(runs(11, 12, 4)));
            assertEquals("余票充足|0张 停售", summaries(runs(13, 17, 4)));
            assertEquals("0张 停售", summaries(runs(12, 11, 4)));
        } finally {
            // Puts back the value of 10 that the other tests run with.
            settings.addProperty("stopSaleMinute", 10);
        }
    }

    @Test
    public void driverCodeOpensTheOrderForm() {
        // The code's data is fetched blocking from buyTicketByScan(601) and handed to
        // ScanBuyActivity as the data extra.
        page = Robolectric.buildActivity(ScanBuyActivity.class, new Intent().putExtra("data", ApiManager.getInstance()
                .createApi(Config.HOST, CommonService.class).buyTicketByScan(601).toBlocking().first())).setup().get();
        assertEquals("赵师傅 08:30 余票充足 杭州东站 宁波站", text(page, R.id.scan_buy_tv_name) + " " + text(page, R.id.scan_buy_tv_time)
                + " " + text(page, R.id.scan_buy_tv_ticket) + " " + text(page, R.id.scan_buy_tv_start) + " " + text(page, R.id.scan_buy_tv_end));
        page.findViewById(R.id.scan_buy_tv_buy).performClick();
        // The stop sheet is shown asynchronously, so frames run before sheet() looks it up.
        frames();
        View stops = sheet().getView();
        assertEquals(R.mipmap.c_down_station, icon(row(list(stops, R.id.dialog_scan_buy_rv), 0), R.id.dialog_query_station_item_iv));
        stops.findViewById(R.id.dialog_scan_buy_bt).performClick();
        TestHost.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent form = shadowOf(page).getNextStartedActivity();
        assertEquals(DZBusConfirmOrderActivity.class.getName(), form.getComponent().getClassName());
        QueryBusListBean run = (QueryBusListBean) form.getSerializableExtra("queryBusListBean");
        // The form gets run 31 from stop 11 to 12 at 68.0 with restrict 1.
        assertEquals("31 11-12 68.0 1", run.id + " " + run.startId + "-" + run.endId + " " + run.ticket + " " + run.restrict);
    }

    @Test
    public void orderPlacedAndPaidOnlyByBalance() {
        DZBusConfirmOrderActivity form = form(run(11, 12, day(1), "23:50"));
        assertEquals("杭州东站 宁波市海曙区南站东路 13800002201 ¥68.00", text(form, R.id.tv_start_city) + " "
                + text(form, R.id.tv_end_address) + " " + text(form, R.id.edt_put_phone_num) + " " + text(form, R.id.tv_money));
        // day(1) is "yyyy-MM-dd"; the first dash becomes 年, the second 月, and 日 is appended.
        assertEquals(day(1).replaceFirst("-", "年").replace("-", "月") + "日 23:50", text(form, R.id.tv_arrive_time));
        form.findViewById(R.id.img_passenger_num_add).performClick();
        // One more ticket doubles the total, 2 × 68.00 = 136.00.
        assertEquals("¥136.00", text(form, R.id.tv_money));
        EditText phone = form.findViewById(R.id.edt_put_phone_num);
        // Phone checks in order: empty is refused, ten digits are refused as invalid, eleven
        // digits pass and the order is placed.
        phone.setText("");
        form.findViewById(R.id.btn_to_pay).performClick();
        assertEquals("请输入乘车人电话号码", ShadowToast.getTextOfLatestToast());
        phone.setText("1390000240");
        form.findViewById(R.id.btn_to_pay).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        phone.setText("13900002401");
        form.findViewById(R.id.btn_to_pay).performClick();
        TestHost.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent next = shadowOf(form).getNextStartedActivity();
        // The payment screen is opened with the new order's id under order_id.
        long orderId = next.getLongExtra("order_id", 0);
        Map<String, Object> booked = backend.state().order(orderId).fields;
        assertEquals("2 13900002401", booked.get("ticketNumber") + " " + booked.get("passengerPhone"));

        DZBusConfirmOrderActivity pay = open(next);
        // The countdown starts from fifteen minutes after creation, so just after booking it reads
        // 14 minutes and 50-odd seconds.
        TestHost.waitFor(() -> text(pay, R.id.tv_time_count_down).matches("剩余14分5\\d秒"));
        pay.findViewById(R.id.btn_to_pay).performClick();
        Dialog channels = ShadowDialog.getLatestDialog();
        // The WeChat path opens a screen that finishes at once, and the Alipay path ends with the
        // failure toast, leaving the order unpaid.
        channels.findViewById(R.id.wechat_pay_tv).performClick();
        TestHost.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        assertTrue(open(shadowOf(pay).getNextStartedActivity()).isFinishing());
        channels.findViewById(R.id.alipay_pay_tv).performClick();
        TestHost.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(backend.state().order(orderId).paid);

        // A top-up of 200 covers the 136.00 owed, so balance payment succeeds and opens
        // OperationSucActivity for the custom order.
        PersenalServiceEndpoints.data(backend).addFlow(passenger.id, "充值", 200);
        channels.findViewById(R.id.yue_pay_tv).performClick();
        TestHost.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent done = shadowOf(pay).getNextStartedActivity();
        assertEquals(OperationSucActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("custom " + orderId, done.getStringExtra("orderType") + " " + done.getLongExtra("orderId", 0));
        assertTrue(backend.state().order(orderId).paid);
    }

    @Test
    public void ticketsWithinSeatsAndAgreement() {
        // After 18 tickets are booked on this run, the form allows only two, so the add button
        // stops being clickable at 2.
        book(run(11, 12, day(3), "23:50"), 18);
        DZBusConfirmOrderActivity form = form(run(11, 12, day(3), "23:50"));
        View add = form.findViewById(R.id.img_passenger_num_add);
        add.performClick();
        add.performClick();
        assertEquals("2", text(form, R.id.tv_passenger_num));
        assertFalse(add.isClickable());
        form.findViewById(R.id.img_passenger_num_con).performClick();
        form.findViewById(R.id.img_passenger_num_con).performClick();
        assertEquals("1", text(form, R.id.tv_passenger_num));
        assertTrue(add.isClickable());
        // Unticking the agreement makes the pay button unclickable, and ticking it again restores
        // it.
        form.findViewById(R.id.iv_agreement).performClick();
        assertFalse(form.findViewById(R.id.btn_to_pay).isClickable());
        form.findViewById(R.id.iv_agreement).performClick();
        assertTrue(form.findViewById(R.id.btn_to_pay).isClickable());

        // Even with 39 tickets booked on run 13 to 17, three can be chosen: 3 × 98.00 = 294.00.
        book(run(13, 17, day(3), "23:50"), 39);
        DZBusConfirmOrderActivity unlimited = form(run(13, 17, day(3), "23:50"));
        unlimited.findViewById(R.id.img_passenger_num_add).performClick();
        unlimited.findViewById(R.id.img_passenger_num_add).performClick();
        assertEquals("3 ¥294.00", text(unlimited, R.id.tv_passenger_num) + " " + text(unlimited, R.id.tv_money));
    }

    @Test
    public void paymentDeadlineClosesThePage() {
        long orderId = book(run(11, 12, day(5), "23:50"), 1);
        // created is set fifteen minutes minus five seconds back, so one to four seconds remain
        // when the page opens.
        backend.state().order(orderId).fields.put("created", System.currentTimeMillis() / 1000 - 15 * 60 + 5);
        DZBusConfirmOrderActivity pay = Robolectric.buildActivity(DZBusConfirmOrderActivity.class,
                new Intent().putExtra("type", 1).putExtra("order_id", orderId)).setup().get();
        TestHost.waitFor(() -> text(pay, R.id.tv_time_count_down).matches("剩余0分[1-4]秒"));
        // Idling five seconds lets the countdown run out and raises the timeout dialog, whose
        // button closes the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog timeout = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("支付已超时，请重新下单", ((TextView) timeout.findViewById(android.R.id.message)).getText().toString());
        timeout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames();
        assertTrue(pay.isFinishing());
    }

    @Test
    public void timelineShowsStopTimes() {
        // The stop timeline must list five stops with times, boarding marked at 绍兴北站 and alighting
        // at 宁波站, with no bus icon shown.
        DZBusConfirmOrderActivity form = form(run(14, 12, day(1), "08:30"));
        form.findViewById(R.id.iv_station_detail).performClick();
        ALineDetailActivity line = open(shadowOf(form).getNextStartedActivity());
        RecyclerView stops = list(line, R.id.swipe_recycler);
        TestHost.waitFor(() -> stops.getAdapter().getItemCount() == 5);
        String s = "";
        for (int i = 0; i < 5; i++) {
            View row = row(stops, i);
            // The stop icon counts only when it is shown; a hidden view counts as no mark.
            int icon = row.findViewById(R.id.iv_station).isShown() ? icon(row, R.id.iv_station) : 0;
            s += "|" + text(row, R.id.tv_address_detail) + " " + text(row, R.id.tv_time)
                    + (icon == R.mipmap.c_up_station ? "↑" : icon == 0 ? "" : "↓");
            assertEquals(View.GONE, row.findViewById(R.id.iv_car).getVisibility());
        }
        assertEquals("杭州东站 08:30|绍兴北站 09:10↑|上虞服务区 09:40|余姚北站 10:10|宁波站 10:40↓", s.substring(1));
    }

    private void lines(String from, String fromCode, String to, String toCode, String day, long lineId) {
        page = Robolectric.buildActivity(QueryStationActivity.class, new Intent().putExtra("startStation", city(from, fromCode))
                .putExtra("endStation", city(to, toCode)).putExtra("day", day).putExtra("id", lineId)).setup().get();
    }

    /**
     * Waits for the sheet fragment, added under tag "tag", because it is shown asynchronously.
     */
    private DialogFragment sheet() {
        FragmentManager fm = ((FragmentActivity) page).getSupportFragmentManager();
        TestHost.waitFor(() -> fm.findFragmentByTag("tag") != null);
        return (DialogFragment) fm.findFragmentByTag("tag");
    }

    /** The stops of a page of the stop sheet (0 boarding, 1 alighting), the chosen one marked. */
    private String stops(int tab) {
        // Stores the sheet in the field that tap, sheetList and confirm read.
        sheet = sheet();
        RecyclerView list = sheetList(tab);
        String s = "";
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            int icon = icon(row, R.id.dialog_query_station_item_iv);
            s += " " + text(row, R.id.dialog_query_station_item_tv_title)
                    + (icon == R.mipmap.c_up_station ? "↑" : icon == R.mipmap.c_down_station ? "↓" : "");
        }
        return s.trim();
    }

    /** Taps the tab of the page, then the stop at index. */
    private void tap(int tab, int index) {
        ((ViewGroup) ((ViewGroup) sheet.getView().findViewById(R.id.dialog_query_station_tl)).getChildAt(0)).getChildAt(tab).performClick();
        // The tab's view is clicked first so that the pager shows that page, then the row is
        // scrolled into view and tapped.
        row(sheetList(tab), index).findViewById(R.id.dialog_query_station_item_rl).performClick();
    }

    private RecyclerView sheetList(int tab) {
        ViewPager pager = sheet.getView().findViewById(R.id.dialog_query_station_vp);
        // FragmentPagerAdapter.getItem is used to reach the page's fragment and its view, and the
        // page's list is found inside it.
        return list(((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView(), R.id.dialog_query_station_rv);
    }

    /** Taps the sheet's confirm; the runs page it opens, if any. */
    private Intent confirm() {
        sheet.getView().findViewById(R.id.dialog_query_station_bt).performClick();
        frames();
        // Returns null when the click started nothing, which alightingMustFollowBoarding relies
        // on.
        return shadowOf(page).getNextStartedActivity();
    }

    /** The runs days ahead between two stops, as the page of that day lists them. */
    private RecyclerView runs(long startId, long endId, int days) {
        page = Robolectric.buildActivity(QueryBusActivity.class, new Intent().putExtra("day", day(days))
                .putExtra("startId", startId).putExtra("startName", "绍兴北站").putExtra("startAddress", "绍兴市柯桥区站前大道")
                .putExtra("startSequence", 2).putExtra("endId", endId).putExtra("endName", "宁波站")).setup().get();
        ViewPager pager = page.findViewById(R.id.view_pager);
        // The tab index equals days, so page day(days) is read.
        RecyclerView runs = list(((FragmentPagerAdapter) pager.getAdapter()).getItem(days).getView(), R.id.swipe_recycler_view);
        // The list must hold at least one run, which summaries needs to drop its leading bar.
        TestHost.waitFor(() -> runs.getAdapter().getItemCount() > 0);
        return runs;
    }

    /** Each run's tickets, with why it is closed (not tappable, marked) where it is. */
    private static String summaries(RecyclerView runs) {
        String s = "";
        for (int i = 0; i < runs.getAdapter().getItemCount(); i++) {
            View row = row(runs, i);
            View mark = row.findViewById(R.id.query_bus_item_iv_status);
            // A closed mark is added only to rows that are not clickable and show the status icon;
            // the stop-sale icon reads 停售, any other icon 售罄.
            s += "|" + text(row, R.id.query_bus_item_tv_ticket) + (row.isClickable() || !mark.isShown() ? ""
                    : icon(row, R.id.query_bus_item_iv_status) == R.mipmap.c_stop_sale ? " 停售" : " 售罄");
        }
        // Throws for an empty list, since s is then empty.
        return s.substring(1);
    }

    /**
     * Opens the order form for a run as the run list hands it over, through the queryBusListBean
     * extra.
     */
    private static DZBusConfirmOrderActivity form(QueryBusListBean run) {
        return Robolectric.buildActivity(DZBusConfirmOrderActivity.class, new Intent().putExtra("queryBusListBean", run))
                .setup().get();
    }
}
