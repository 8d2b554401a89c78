/*
 * Robolectric tests of the wallet screen's balance and money flow, and of the recharge screen with
 * its pay dialog. Flows seeded with personal.addFlow make up the balance, which recharge() waits
 * for before it opens the recharge screen. recharges() reads back each recharge the backend
 * recorded. The tests check that failed or refused payments leave the balance and the screen as
 * they were, and that only a successful Alipay result finishes the screen.
 */
package com.evterel.personal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.evterel.component.app.XApp;
import com.evterel.personal.activity.BalanceRechargeActivity;
import com.evterel.personal.activity.MyWalletActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import testsupport.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WalletTest extends Screens {

    /**
     * Precondition: the seeded flows must total 12.50, or the wait times out. It also waits for
     * the fourth preset amount, so the presets are loaded before any is clicked.
     */
    private BalanceRechargeActivity recharge(Activity wallet) {
        TestHost.waitFor(() -> text(wallet, R.id.p_balance).equals("12.50"));
        wallet.findViewById(R.id.my_w_sure_pay_btn).performClick();
        BalanceRechargeActivity recharge = next(wallet);
        TestHost.waitFor(() -> text(recharge, R.id.tv_deposit).equals("12.50 元") && text(recharge, R.id.cb_lv4).equals("1000.0"));
        return recharge;
    }

    /**
     * Each recorded recharge becomes "channel fee", so an Alipay recharge of 300 gives
     * "CHANNEL_APP_ALI 300.0" and the attempts can be compared in order as a list.
     */
    private List<String> recharges() {
        return personal.account(passenger.id).recharges.stream()
                .map(r -> r.get("channel") + " " + r.get("fee")).collect(Collectors.toList());
    }

    @Test
    public void walletShowsTheBalanceAndItsMoneyFlow() {
        // 20 in and 7.5 out leave 12.50. The list shows the newest flow first, each row with the
        // balance after it: -7.50 leaves 12.50, and +20.00 had left 20.00.
        personal.addFlow(passenger.id, "余额充值", 20);
        personal.addFlow(passenger.id, "订单支付", -7.5);
        MyWalletActivity wallet = fromDrawer(R.id.drawerTvWallet);
        TestHost.waitFor(() -> text(wallet, R.id.p_balance).equals("12.50"));
        wallet.findViewById(R.id.my_w_money_lisi_ly).performClick();

        RecyclerView rv = list(next(wallet), 2);
        assertEquals(Arrays.asList("订单支付 -7.50 余额 12.50", "余额充值 +20.00 余额 20.00"), Arrays.asList(
                text(row(rv, 0), R.id.money_remark_tv) + " " + text(row(rv, 0), R.id.money_amount_tv) + " " + text(row(rv, 0), R.id.money_balance_tv),
                text(row(rv, 1), R.id.money_remark_tv) + " " + text(row(rv, 1), R.id.money_amount_tv) + " " + text(row(rv, 1), R.id.money_balance_tv)));
    }

    @Test
    public void rechargeOfAPresetAmountByAlipayOrWeChatStaysUnpaid() {
        // Seeds exactly the 12.50 that recharge() waits for.
        personal.addFlow(passenger.id, "余额充值", 12.5);
        BalanceRechargeActivity recharge = recharge(fromDrawer(R.id.drawerTvWallet));
        assertEquals(passenger.phone, text(recharge, R.id.tv_account));
        assertEquals(Arrays.asList("100.0", "300.0", "500.0"), Arrays.asList(text(recharge, R.id.cb_lv1),
                text(recharge, R.id.cb_lv2), text(recharge, R.id.cb_lv3)));
        // cb_lv2 is the 300.0 preset, so the pay dialog shows ¥300.0.
        recharge.findViewById(R.id.cb_lv2).performClick();
        recharge.findViewById(R.id.recharge_confirm).performClick();
        Dialog pay = dialog();
        assertEquals("¥300.0", text(pay.getWindow().getDecorView(), R.id.money));

        pay.findViewById(R.id.alipay_pay_tv).performClick();
        // No result status is set on PayTask here, and this Alipay attempt fails while the
        // recharge screen stays open.
        awaitToast("支付失败,请稍候再试");
        assertFalse(recharge.isFinishing());
        // Clears the Alipay failure toast so the next awaitToast waits for the WeChat failure
        // instead of matching the old one.
        ShadowToast.reset();
        pay.findViewById(R.id.wechat_pay_tv).performClick();
        next(recharge); // WeChat answers through the app's pay entry screen
        awaitToast("支付失败,请稍候再试");

        // Both failed attempts are still recorded as recharges, in click order, yet the balance
        // does not change.
        assertEquals(Arrays.asList("CHANNEL_APP_ALI 300.0", "CHANNEL_APP_WECHAT 300.0"), recharges());
        assertEquals(12.5, personal.account(passenger.id).balance, 0);
    }

    /** No amount or 0 is refused before any payment; switched-off channels and the balance are not offered; only 9000 is paid. */
    @Test
    public void rechargeNeedsAnAmountOffersOnlyEnabledChannelsAndIsPaidOnlyOnSuccess() {
        personal.addFlow(passenger.id, "余额充值", 12.5);
        // Turning the WeChat flag off before the screen starts is what hides the WeChat entry in
        // the pay dialog below.
        XApp.getEditor().putBoolean("SP_PAY_WX", false).commit();
        // Started directly rather than from the drawer; recharge() still needs the seeded balance.
        BalanceRechargeActivity recharge = recharge(start(new Intent(RuntimeEnvironment.getApplication(), MyWalletActivity.class)));
        // Both the empty and the zero amount must be refused with a toast and no pay dialog.
        for (String amount : new String[]{"", "0"}) {
            type(recharge, R.id.rc_et_money, amount);
            recharge.findViewById(R.id.recharge_confirm).performClick();
            assertEquals("请输入或选择有效金额", toast());
            assertNull(dialog());
        }
        type(recharge, R.id.rc_et_money, "88.8");
        recharge.findViewById(R.id.recharge_confirm).performClick();
        Dialog pay = dialog();
        assertEquals("¥88.8", text(pay.getWindow().getDecorView(), R.id.money));
        // The visibilities are read in the order WeChat, Alipay, balance, so only Alipay stays
        // offered.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE), Arrays.asList(
                pay.findViewById(R.id.wechat_pay_tv).getVisibility(), pay.findViewById(R.id.alipay_pay_tv).getVisibility(),
                pay.findViewById(R.id.yue_pay_tv).getVisibility()));

        // Only with this status does the Alipay attempt count as paid and finish the screen.
        PayTask.setNextResultStatus("9000");
        pay.findViewById(R.id.alipay_pay_tv).performClick();
        awaitToast("支付成功");
        assertTrue(recharge.isFinishing());
        // Only the one valid amount was recorded; the refused amounts sent no recharge.
        assertEquals(Arrays.asList("CHANNEL_APP_ALI 88.8"), recharges());
    }
}
