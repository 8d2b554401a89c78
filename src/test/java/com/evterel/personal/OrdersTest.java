/*
 * Fills the backend with orders for the logged-in passenger and checks the order screens: row
 * text, routing to each module's screen, deleting a cancelled order, and applying for an invoice.
 * The order helper creates a backend order and copies extra name/value pairs into its fields. map
 * builds nested values the same way. route reads the @Route path of the activity an intent starts,
 * so the expected screens are written as route paths.
 */
package com.evterel.personal;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.evterel.component.entity.ZhuancheOrder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.State;
import testsupport.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends Screens {

    /**
     * fields alternates name and value, with a String at each even index. An odd count fails with
     * an index error when reading the value of the last name.
     */
    private State.Order order(String serviceType, int status, Object... fields) {
        State.Order o = backend.state().newOrder(passenger.id, serviceType, status);
        for (int i = 0; i < fields.length; i += 2) {
            o.fields.put((String) fields[i], fields[i + 1]);
        }
        return o;
    }

    /**
     * Uses the same pairing as order. LinkedHashMap keeps the pairs in the order given.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void myOrdersShowTheOrderAndOpenItInItsModuleScreen() {
        // The address with type 1 shows as the start and the one with type 3 as the end.
        State.Order o = order("special", 40, "orderFee", map("realPay", 35.5), "orderAddressVos",
                Arrays.asList(map("type", 1, "address", "西湖文化广场"), map("type", 3, "address", "杭州东站")));
        Activity orders = fromDrawer(R.id.drawerTvOrderList);
        // The order is at index 1 because row 0 is the header.
        View row = row(list(orders, 2), 1);
        assertEquals(Arrays.asList("专车", "已评价", "西湖文化广场", "杭州东站", "支付金额：35.5元"),
                Arrays.asList(text(row, R.id.order_business_type_tv), text(row, R.id.order_type_tv),
                        text(row, R.id.order_start_tv), text(row, R.id.order_end_tv), text(row, R.id.order_money_tv)));

        // Clicking the business area starts the module screen; at status 40 that is
        // ZhuancheActivity, which gets the order as JSON.
        row.findViewById(R.id.order_business_ll).performClick();
        Intent opened = shadowOf(orders).getNextStartedActivity();
        assertEquals("/zhuanche/ZhuancheActivity", route(opened));
        assertEquals(o.id, new Gson().fromJson(opened.getStringExtra("zhuancheOrder"), ZhuancheOrder.class).orderId);
    }

    /** Each business and status opens its own screen, handing on the order id under the key that screen reads. */
    @Test
    public void orderListRoutesEachOrderByBusinessAndStatus() {
        // Each case is a business, a status, the expected route path and the extra key that
        // carries the order. The chartered case expects no screen at all.
        Object[][] cases = {
                {"special", 35, "/common/EvaActivity", "orderId"},
                {"taxi", 10, "/taxi/TaxiActivity", "taxiOrder"},
                {"cityline", 25, "/common/EvaActivity", "orderId"},
                {"cityline", 10, "/cityline/CitylineActivity", "citylineOrder"},
                {"country", 1, "/dzbus/DZBusConfirmOrderActivity", "order_id"},
                {"country", 10, "/dzbus/BusActivity", "busOrder"},
                {"carpool", 1, "/pinche/CreateInfoActivity", "orderId"},
                {"carpool", 20, "/pinche/PincheActivity", "pincheOrder"},
                {"chartered", 10, null, null}};
        List<State.Order> created = new ArrayList<>();
        for (Object[] c : cases) {
            created.add(order((String) c[0], (Integer) c[1]));
        }
        Activity orders = fromDrawer(R.id.drawerTvOrderList);
        // One row per order plus the header.
        RecyclerView rv = list(orders, cases.length + 1);
        for (int i = 0; i < cases.length; i++) {
            // newest first, after the header row
            row(rv, cases.length - i).findViewById(R.id.order_business_ll).performClick();
            Intent opened = shadowOf(orders).getNextStartedActivity();
            String what = cases[i][0] + " " + cases[i][1];
            // A null route means the click must start nothing.
            if (cases[i][2] == null) {
                assertNull(what, opened);
                continue;
            }
            assertEquals(what, cases[i][2], route(opened));
            Object extra = opened.getExtras().get((String) cases[i][3]);
            // Some screens get the order as a JSON string holding both id and orderId. The others
            // get the id itself.
            if (extra instanceof String) {
                JsonObject json = new JsonParser().parse((String) extra).getAsJsonObject();
                assertEquals(what, created.get(i).id, json.get("id").getAsLong());
                extra = json.get("orderId").getAsLong();
            }
            // After unwrapping, the extra must equal the created order's id, compared as a boxed
            // Long.
            assertEquals(what, created.get(i).id, extra);
        }
    }

    @Test
    public void cancelledOrderIsDeletedAfterTheUserConfirms() {
        // Two cancelled orders and one live order. The cancelled list must show only the two.
        State.Order kept = order("special", 10);
        State.Order deleted = order("cityline", 5);
        kept.cancelled = true;
        deleted.cancelled = true;
        order("taxi", 10);
        Activity orders = fromDrawer(R.id.drawerTvOrderList);
        // The header row holds the link to the cancelled orders.
        row(list(orders, 2), 0).findViewById(R.id.order_business_tv_cancel_list).performClick();
        Activity cancelled = next(orders);
        RecyclerView rv = list(cancelled, 2);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Newest first, so the cityline order, created after the special one, is at row 0.
        assertEquals("城际专线 已取消", text(row(rv, 0), R.id.order_business_type_tv) + " " + text(row(rv, 0), R.id.order_type_tv));

        row(rv, 0).findViewById(R.id.order_tv_del).performClick();
        // The negative button leaves the order. Only the second, confirmed attempt deletes it.
        dialog().findViewById(R.id.dialog_del_nega).performClick();
        row(rv, 0).findViewById(R.id.order_tv_del).performClick();
        dialog().findViewById(R.id.dialog_del_pos).performClick();

        // Deletion is asynchronous. Once the list is down to one row, only the cityline order is
        // marked deleted on the backend.
        TestHost.waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(true, deleted.fields.get("deleted"));
        assertNull(kept.fields.get("deleted"));
    }

    @Test
    public void invoiceIsAppliedForFromTheOrderListAndShownInTheRecords() {
        // Only the order with a realPay of 50.0 is offered for invoicing; the status 10 order does
        // not appear, so the list has one row.
        order("special", 40, "orderFee", map("realPay", 50.0));
        order("special", 10);
        Activity orders = fromDrawer(R.id.drawerTvOrderList);
        orders.findViewById(R.id.toolbar_right_text).performClick();
        Activity invoice = next(orders);
        View special = row(list(invoice.findViewById(R.id.business_rv), 1), 0);
        assertEquals("专车", text(special, R.id.business));
        special.performClick();

        Activity apply = next(invoice);
        RecyclerView rv = list(apply, 1);
        assertEquals(1, rv.getAdapter().getItemCount());
        row(rv, 0).performClick();
        // Selecting the single trip gives a total of 1 trip, with 50.0 formatted to two decimals.
        assertEquals("共1个行程，50.00元", text(apply, R.id.invoice_total_tv));
        apply.findViewById(R.id.invoice_type_person).performClick();
        type(apply, R.id.et_invoice_rise, "林小雨");
        type(apply, R.id.et_email, "lin@example.com");
        apply.findViewById(R.id.invoice_submit).performClick();
        TestHost.waitFor(apply::isFinishing);
        assertEquals("提交成功", toast());

        // The invoice screen's toolbar opens the records, where the new application shows its
        // amount and pending status. The backend account must hold exactly one invoice.
        invoice.findViewById(R.id.toolbar_right_text).performClick();
        View record = row(list(next(invoice), 1), 0);
        assertEquals(Arrays.asList("林小雨", "50.00元", "待开票"), Arrays.asList(text(record, R.id.invoice_rise_tv),
                text(record, R.id.invoice_money_tv), text(record, R.id.invoice_status_tv)));
        assertEquals(1, personal.account(passenger.id).invoices.size());
    }

    private static String route(Intent opened) {
        try {
            return Class.forName(opened.getComponent().getClassName()).getAnnotation(Route.class).path();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
