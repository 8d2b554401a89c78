/*
 * Robolectric tests of screens around an existing order: cancelling, the refund detail, rating,
 * feedback and paying. setUp starts the backend and logs a passenger in. Each test then creates
 * its order in backend state with newOrder and opens the screen through open, which passes the
 * order id and type as extras. The assertions read back fields on that same State.Order object, so
 * changes the app makes through its backend calls show up there directly. Screens the app starts
 * are built from the started intent via Ui.next.
 */
package com.evterel.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.calvinia.trip.android.client.wxapi.WXPayEntryActivity;
import com.evterel.common.*;
import com.evterel.component.app.XApp;
import com.garvoza.pinche.activity.CreateInfoActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import backend.Backend;
import backend.PersenalServiceEndpoints;
import backend.State;
import testsupport.TestHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    @After
    public void closeScreens() {
        TestHost.closeScreens();
    }

    private Backend backend;
    private State.Passenger passenger;

    @Before
    public void setUp() {
        backend = TestHost.start();
        // The logged-in passenger's id keys both the orders created below and the account data
        // read by PersenalServiceEndpoints.
        passenger = TestHost.login("13300000001");
    }

    /** A special-car order cancelled with a listed reason; the success screen leads back. */
    @Test
    public void cancelWithAReasonAndTheSuccessScreenLeadsBack() {
        State.Order order = backend.state().newOrder(passenger.id, "special", 5);
        CancelActivity cancel = open(CancelActivity.class, order, "special");
        // The reason list arrives from the backend, so the test waits before clicking one.
        TestHost.waitFor(() -> Ui.texts(cancel).contains("司机要求取消"));
        Ui.click(cancel, "司机要求取消");
        cancel.findViewById(R.id.cancel_apply).performClick();

        // The success screen must be the next started intent; it is built so its text and button
        // can be checked.
        OperationSucActivity suc = Robolectric.buildActivity(OperationSucActivity.class, Ui.next()).setup().get();
        assertEquals("司机要求取消", order.fields.get("cancelReason"));
        assertEquals(Activity.RESULT_OK, shadowOf(cancel).getResultCode());
        // The cancelled order's id must be added to the cancel_ids preference, matched here as a
        // substring of the stored text.
        assertTrue(XApp.getMyPreferences().getString("cancel_ids", "").contains(String.valueOf(order.id)));
        assertTrue(Ui.texts(suc).contains("取消成功"));
        // The success screen's direct-jump button must finish it.
        suc.findViewById(R.id.direct_jump_btn).performClick();
        assertTrue(suc.isFinishing());
    }

    /** No reason chosen nor typed is refused; typing drops the chosen one. Then the fee detail shows the refund. */
    @Test
    public void cancelNeedsAReasonAndTheFeeDetailShowsTheRefund() {
        State.Order order = backend.state().newOrder(passenger.id, "carpool", 5);
        // An amount of 50 marked paid, so the refund detail has figures to show.
        order.fields.put("money", 50.0);
        order.paid = true;
        CancelActivity cancel = open(CancelActivity.class, order, "carpool");
        TestHost.waitFor(() -> Ui.texts(cancel).contains("等待时间太长"));
        // Nothing chosen and nothing typed yet, so the cancel is refused.
        cancel.findViewById(R.id.cancel_apply).performClick();
        assertEquals("请选择或输入取消缘由", ShadowToast.getTextOfLatestToast());
        Ui.click(cancel, "等待时间太长");
        EditText reason = cancel.findViewById(R.id.edit_reason);
        // A listed reason is chosen, then text is typed with focus on the field; the saved
        // cancelReason being the typed text shows typing replaced the choice.
        reason.requestFocus();
        reason.setText("临时有事");
        cancel.findViewById(R.id.cancel_apply).performClick();
        TestHost.waitFor(cancel::isFinishing);
        assertEquals("临时有事", order.fields.get("cancelReason"));

        // The detail screen is opened by hand with the carpool type and the order id.
        Intent intent = new Intent().putExtra("type", RefundDetailActivity.PINCHE).putExtra("orderId", order.id);
        RefundDetailActivity detail = Robolectric.buildActivity(RefundDetailActivity.class, intent).setup().get();
        TestHost.waitFor(() -> Ui.texts(detail).contains("手续费"));
        // The whole text list in screen order: 50 paid with no fee gives a refund of 50.00 and a
        // fee of 0.00.
        assertEquals(Arrays.asList("费用明细", "订单金额", "¥50.00", "已支付", "¥50.00", "退款金额", "¥50.00", "手续费", "¥0.00"),
                Ui.texts(detail));
    }

    /** One star, its tags, a tag and a word: the trip is rated. */
    @Test
    public void rateATrip() {
        State.Order order = backend.state().newOrder(passenger.id, "special", 40);
        EvaActivity eva = open(EvaActivity.class, order, null);
        TestHost.waitFor(() -> Ui.texts(eva).contains("服务热情"));
        eva.findViewById(R.id.eva_btn).performClick();
        assertEquals("请选择评价内容", ShadowToast.getTextOfLatestToast());
        // A touch released near the left edge of the rating bar selects one star, the 1.0 score
        // checked at the end.
        eva.findViewById(R.id.rating_bar).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // The tags for a low score load after the star is set, so the test waits for them.
        TestHost.waitFor(() -> Ui.texts(eva).containsAll(Arrays.asList("绕路", "非常差")));
        Ui.click(eva, "绕路");
        ((EditText) eva.findViewById(R.id.evaluateEt)).setText("多走了五公里");
        eva.findViewById(R.id.eva_btn).performClick();
        TestHost.waitFor(eva::isFinishing);
        assertEquals("感谢您的评价", ShadowToast.getTextOfLatestToast());
        assertEquals("绕路", order.rateSign);
        assertEquals(1.0, order.score, 0);
        assertEquals("多走了五公里", order.memo);
    }

    /** The order's "more" menu → feedback: an empty one is refused, a written one is filed. */
    @Test
    public void feedbackOnAnOrder() {
        State.Order order = backend.state().newOrder(passenger.id, "carpool", 20);
        // A bare activity stands in as the order screen; the view is set as its content so the
        // popup has an attached anchor.
        Activity orderScreen = Robolectric.buildActivity(Activity.class).setup().get();
        View more = new View(orderScreen);
        orderScreen.setContentView(more);
        Ui.click(ViewUtil.showFeedBackPopupWindow(orderScreen, more, order.id).getContentView(), "我要反馈");
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, Ui.next()).setup().get();
        feedback.findViewById(R.id.feedBackBt).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.feedBackEt)).setText("司机绕路了");
        // The counter shows 5/200 for the five typed characters.
        assertTrue(Ui.texts(feedback).contains("5/200"));
        feedback.findViewById(R.id.feedBackBt).performClick();
        TestHost.waitFor(feedback::isFinishing);
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
        // The most recently filed feedback entry is the last in the passenger's list.
        List<Map<String, Object>> filed = PersenalServiceEndpoints.data(backend).account(passenger.id).feedback;
        assertEquals("司机绕路了", filed.get(filed.size() - 1).get("content"));
    }

    /** Alipay and WeChat answer unpaid; the balance pays, and the success screen counts down to the order. */
    @Test
    public void payByBalanceAfterUnpaidAlipayAndWechatLeadsOnToTheOrder() {
        State.Order order = backend.state().newOrder(passenger.id, "carpool", 1);
        order.fields.put("money", 40.0);
        // Creation time in epoch seconds, set to now, with payMinute 15.
        order.fields.put("created", System.currentTimeMillis() / 1000);
        order.fields.put("payMinute", 15);
        // A top-up of 100 gives the balance; paying 40 leaves the 60 checked later.
        PersenalServiceEndpoints.data(backend).addFlow(passenger.id, "充值", 100);
        CreateInfoActivity create = open(CreateInfoActivity.class, order, null);
        TestHost.waitFor(() -> Ui.texts(create).contains("¥40.00"));
        create.findViewById(R.id.to_pay).performClick();
        // The pay dialog is found as the one holding the balance option.
        Dialog pay = Ui.dialog(d -> d.findViewById(R.id.yue_pay_tv) != null);
        assertTrue(Ui.texts(pay).contains("¥40.00"));

        // The backend answers Alipay as unpaid, which ends in the failure toast.
        pay.findViewById(R.id.alipay_pay_tv).performClick();
        TestHost.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        pay.findViewById(R.id.wechat_pay_tv).performClick();
        // WeChat pay starts WXPayEntryActivity; building it runs its handling, after which the
        // order is still unpaid and the dialog still open.
        Robolectric.buildActivity(WXPayEntryActivity.class, Ui.next("WXPayEntryActivity")).setup();
        assertFalse(order.paid);
        assertTrue(pay.isShowing());

        // Paying from the balance marks the order paid and opens the success screen.
        pay.findViewById(R.id.yue_pay_tv).performClick();
        OperationSucActivity suc = Robolectric.buildActivity(OperationSucActivity.class, Ui.next()).setup().get();
        assertTrue(order.paid);
        assertEquals(60.0, PersenalServiceEndpoints.data(backend).account(passenger.id).balance, 1e-9);
        assertTrue(Ui.texts(suc).contains("支付成功"));
        // The success screen counts down; the text is awaited rather than asserted at once.
        TestHost.waitFor(() -> Ui.texts(suc).contains("3秒后自动查看等车情况"));
        // After the countdown the next screen is the carpool flow, carrying the order as JSON
        // holding its id, and the success screen finishes.
        assertTrue(Ui.next("pinche.mvp.pinche.FlowActivity").getStringExtra("pincheOrder").contains("\"id\":" + order.id) && suc.isFinishing());
    }

    /**
     * orderType may be null for screens that do not read it.
     */
    private static <T extends Activity> T open(Class<T> screen, State.Order order, String orderType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("orderId", order.id)
                .putExtra("orderType", orderType);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
