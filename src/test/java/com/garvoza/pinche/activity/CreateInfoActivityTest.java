/*
 * Robolectric tests drive the unpaid carpool-order screen against the in-process backend that each
 * setUp starts, opening the screen by order id. The first test reads the countdown and order
 * fields, then tries the pay sheet's WeChat, Alipay and balance choices in turn on one dialog,
 * checking the backend's paid flag after each. The second test backdates the order's creation so
 * the screen opens straight into its timeout dialog. Each test logs in and books through Carpool,
 * so TestHost.start must run first, and tearDown closes the carpool screens before the host's.
 */
package com.garvoza.pinche.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.evterel.common.activity.OperationSucActivity;
import com.evterel.component.app.ActManager;
import com.garvoza.pinche.Carpool;
import com.garvoza.pinche.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.PersenalServiceEndpoints;
import backend.State;
import testsupport.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The unpaid carpool order: its payment deadline and the three ways to pay. */
@RunWith(RobolectricTestRunner.class)
public class CreateInfoActivityTest {

    private Backend backend;

    @After
    public void tearDown() {
        Carpool.closeAll();
        TestHost.closeScreens();
    }

    @Before
    public void setUp() {
        backend = TestHost.start();
        // screens earlier tests left open must not close this one when a pay answer reaches them too
        ActManager.getInstance().finishAllActivity();
    }

    @Test
    public void unpaidOrderCountsDownWeChatAndAlipayLeaveItUnpaidAndTheBalancePays() {
        State.Passenger passenger = TestHost.login("13800001301");
        long orderId = Carpool.book(2);
        CreateInfoActivity page = open(orderId);
        // The pattern accepts 14 or 15 minutes with two-digit seconds, so the wait passes once the
        // countdown for a freshly booked order has been drawn.
        TestHost.waitFor(() -> text(page, R.id.left_time).matches("1[45]分\\d\\d秒"));
        assertEquals("西湖片区", text(page, R.id.start_city));
        assertEquals("人民广场片区", text(page, R.id.end_city));
        assertEquals("2", text(page, R.id.edit_number));
        // Two seats were booked, so ¥160.00 is the fare for both together.
        assertEquals("¥160.00", text(page, R.id.price));

        page.findViewById(R.id.to_pay).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.wechat_pay_tv).performClick();
        TestHost.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        // The activity the WeChat choice starts is built and is already finishing, and the same
        // pay dialog is then reused for the next choice.
        assertTrue(Carpool.open(shadowOf(page).getNextStartedActivity()).get().isFinishing());
        pay.findViewById(R.id.alipay_pay_tv).performClick();
        TestHost.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(backend.state().order(orderId).paid);
        assertFalse(page.isFinishing());

        // A new passenger topped up by 200 and charged ¥160 must end at 40, as the last assertion
        // checks, so the account has to start at zero.
        PersenalServiceEndpoints.data(backend).addFlow(passenger.id, "充值", 200);
        pay.findViewById(R.id.yue_pay_tv).performClick();
        TestHost.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent done = shadowOf(page).getNextStartedActivity();
        assertEquals(OperationSucActivity.class.getName(), done.getComponent().getClassName());
        // The success screen is told the result type 1, this order's id and the "carpool" order
        // type.
        assertEquals(1, done.getIntExtra("type", 0));
        assertEquals(orderId, done.getLongExtra("orderId", 0));
        assertEquals("carpool", done.getStringExtra("orderType"));
        assertTrue(backend.state().order(orderId).paid);
        assertEquals(40, PersenalServiceEndpoints.data(backend).account(passenger.id).balance, 0);
    }

    @Test
    public void orderPastItsPaymentDeadlineTellsSoAndClosesThePage() {
        TestHost.login("13800001302");
        long orderId = Carpool.book(1);
        // The created time is kept in seconds, hence the division by 1000; sixteen minutes ago
        // puts the order past the 14 to 15 minutes the first test's countdown shows.
        backend.state().order(orderId).fields.put("created", System.currentTimeMillis() / 1000 - 16 * 60);
        CreateInfoActivity page = open(orderId);
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog timeout = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("支付已超时，请重新下单", ((TextView) timeout.findViewById(android.R.id.message)).getText().toString());
        timeout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(page::isFinishing);
    }

    /**
     * Opens the screen the way callers do, with only the order id as an extra.
     */
    private static CreateInfoActivity open(long orderId) {
        return Carpool.start(CreateInfoActivity.class, new Intent().putExtra("orderId", orderId)).get();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(CreateInfoActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
