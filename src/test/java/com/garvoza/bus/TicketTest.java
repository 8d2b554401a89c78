/*
 * Tests the ticket detail screen against orders booked through Runs.book for a signed-in
 * passenger. Each test edits the order in backend state, or calls b.advance, to put it in the case
 * under test, then opens TicketDetailActivity with orderId and waits until the line name is
 * loaded. The cases are cancelling an unpaid ticket with a reason, ending a trip from the back key
 * and being sent to rating, and the title, total, buttons and pay type following paid and status
 * changes. Those changes are picked up by pausing and resuming the screen.
 */
package com.garvoza.bus;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evterel.common.activity.CancelActivity;
import com.evterel.common.activity.EvaActivity;
import com.garvoza.bus.activity.LineStatusActivity;
import com.garvoza.bus.activity.TicketDetailActivity;
import com.garvoza.bus.entity.BusOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.State;
import testsupport.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    @After
    public void closeScreens() {
        TestHost.closeScreens();
    }

    /**
     * Set in setUp; tests book through it and change the order state it holds.
     */
    private Backend b;

    @Before
    public void setUp() {
        b = TestHost.start();
        TestHost.login("13700000421");
    }

    @Test
    public void unpaidTicketIsCancelledWithAReason() {
        long id = Runs.book(b, 1);
        TicketDetailActivity a = open(id).get();
        // On an unpaid order the left button is the cancel action, which starts CancelActivity for
        // a result with orderType "country", the type Runs.book orders with.
        a.findViewById(R.id.left_btn).performClick();

        ShadowActivity.IntentForResult cancel = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CancelActivity.class.getName(), cancel.intent.getComponent().getClassName());
        assertEquals("country", cancel.intent.getStringExtra("orderType"));
        CancelActivity c = Robolectric.buildActivity(CancelActivity.class, cancel.intent).setup().get();
        ((EditText) c.findViewById(R.id.edit_reason)).setText("行程有变");
        c.findViewById(R.id.cancel_apply).performClick();
        TestHost.waitFor(c::isFinishing);

        assertEquals("行程有变", b.state().order(id).fields.get("cancelReason"));
        // Robolectric does not hand results back by itself, so the cancel screen's result code is
        // passed to the detail screen by hand, after which it finishes.
        shadowOf(a).receiveResult(cancel.intent, shadowOf(c).getResultCode(), null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void tripOnTheWayIsEndedFromBackAndRated() {
        long id = Runs.book(b, 1);
        b.state().order(id).paid = true;
        // After b.advance(id, 10) on the paid order, the left button offers to end the trip.
        b.advance(id, 10);
        TicketDetailActivity a = open(id).get();
        assertEquals("结束行程", text(a, R.id.left_btn));

        // On this order the back key does not leave the screen but raises a dialog; confirming it
        // sets status 15 and starts EvaActivity with the order id and driver name.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        TestHost.waitFor(a::isFinishing);

        assertEquals(15, b.state().order(id).status);
        Intent eva = shadowOf(a).getNextStartedActivity();
        assertEquals(EvaActivity.class.getName(), eva.getComponent().getClassName());
        assertEquals(id, eva.getLongExtra("orderId", 0));
        assertEquals("王师傅", eva.getStringExtra("driverName"));
    }

    @Test
    public void screenFollowsTheOrderStatus() {
        long id = Runs.book(b, 2);
        State.Order order = b.state().order(id);
        ActivityController<TicketDetailActivity> c = open(id);
        TicketDetailActivity a = c.get();
        // An unpaid order shows the pending title, the total and the bottom buttons, while the pay
        // type row stays hidden.
        shows(a, "待支付", "70.0元", View.VISIBLE);
        assertEquals("取消订单", text(a, R.id.left_btn));
        assertEquals(View.GONE, a.findViewById(R.id.pay_type_con).getVisibility());

        // to pay: Alipay answers unpaid and the ticket stays to be paid
        a.findViewById(R.id.right_btn).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.alipay_pay_tv).performClick();
        TestHost.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(order.paid);

        // paid is flipped directly in backend state, and reload makes the screen fetch the order
        // again by pausing and resuming it.
        order.paid = true;
        reload(c, "客运班车车票");
        shows(a, "客运班车车票", "70.0元", View.VISIBLE);
        // A paid order shows the balance pay type, and its right button now opens the trip view.
        assertEquals("余额支付", text(a, R.id.pay_type));
        assertEquals("查看行程", text(a, R.id.right_btn));
        a.findViewById(R.id.right_btn).performClick();
        Intent status = shadowOf(a).getNextStartedActivity();
        assertEquals(LineStatusActivity.class.getName(), status.getComponent().getClassName());
        // LineStatusActivity receives the order as a serialized BusOrder extra, not just the id.
        assertEquals(id, ((BusOrder) status.getSerializableExtra("busOrder")).id);

        // Status 15 shows the completed title and hides the bottom buttons; status 25 shows the
        // expired title, and back then closes the screen, unlike the case of a trip on the way.
        order.status = 15;
        reload(c, "已完成");
        shows(a, "已完成", "70.0元", View.GONE);
        order.status = 25;
        reload(c, "已失效");
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * Returns the controller rather than the activity so that reload can drive the lifecycle of
     * the same screen.
     */
    private static ActivityController<TicketDetailActivity> open(long orderId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TicketDetailActivity.class)
                .putExtra("orderId", orderId);
        ActivityController<TicketDetailActivity> c = Robolectric.buildActivity(TicketDetailActivity.class, intent).setup();
        TestHost.waitFor(() -> !text(c.get(), R.id.line_name).isEmpty());
        return c;
    }

    private static void reload(ActivityController<TicketDetailActivity> c, String title) {
        c.pause().resume();
        // Waits on the title because the reload answers asynchronously after resume.
        TestHost.waitFor(() -> title.equals(text(c.get(), R.id.title)));
    }

    /**
     * buttons is a View visibility constant compared with bottom_layout's visibility.
     */
    private static void shows(TicketDetailActivity a, String title, String money, int buttons) {
        assertEquals(title, text(a, R.id.title));
        assertEquals(money, text(a, R.id.total_money));
        assertEquals(buttons, a.findViewById(R.id.bottom_layout).getVisibility());
    }

    private static String text(TicketDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
