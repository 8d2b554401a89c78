/*
 * Exercises the personal screens reached from the drawer: version and agreement pages, logout
 * confirmed, cancelled or refused, real-name verification with ID photos, notices, and feedback.
 * Each test opens a screen through helpers from Screens and drives its views by clicking and
 * typing. It then checks what the views show and also the backend data in personal and passenger.
 */
package com.evterel.personal;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.PopupWindow;

import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.network.ErrCode;
import com.evterel.component.utils.EmUtil;
import com.evterel.personal.activity.SettingActivity;
import com.evterel.personal.activity.TrueNameConfirmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

import backend.PersenalServiceEndpoints;
import testsupport.TestHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Screens {

    /**
     * Clicks a button of the logout confirmation, which must be the latest dialog and an
     * AlertDialog.
     */
    private static void answerLogout(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
    }

    @Test
    public void settingsShowVersionAndAgreementsAndLogOut() {
        SettingActivity settings = fromDrawer(R.id.drawerTvMore);
        assertFalse(Config.VERSION_NAME.isEmpty());
        assertEquals("当前版本: " + Config.VERSION_NAME, text(settings, R.id.version));
        assertEquals(EmUtil.getCompanyInfo().telephone, text(settings, R.id.service_call_tv));
        // Each row pairs an articleName with the title the web screen gets. entries lists the
        // views in the same order, so index i ties the two together.
        String[][] pages = {{"passengerAboutUs", "关于我们"}, {"passengerService", "服务协议"}};
        int[] entries = {R.id.about_us_ly, R.id.service_aggrement_ly};
        for (int i = 0; i < 2; i++) {
            settings.findViewById(entries[i]).performClick();
            Intent web = shadowOf(settings).getNextStartedActivity();
            // The url is H5_HOST followed by #/protocol?articleName=<name>&appKey=<key>; for
            // example, articleName=passengerAboutUs for the first entry.
            assertEquals(Config.H5_HOST + "#/protocol?articleName=" + pages[i][0] + "&appKey=" + Config.APP_KEY, web.getStringExtra("url"));
            assertEquals(pages[i][1], web.getStringExtra("title"));
        }

        settings.findViewById(R.id.login_out).performClick();
        answerLogout(DialogInterface.BUTTON_POSITIVE);
        // Logout completes asynchronously. Once EmUtil reports no login, the backend passenger's
        // token must be cleared.
        TestHost.waitFor(() -> !EmUtil.getIsLogin());
        assertNull(passenger.token);
    }

    /** Logout ends the session only when the user confirms and the server agrees. */
    @Test
    public void logoutCancelledOrRefusedByTheServerKeepsTheSession() {
        SettingActivity settings = fromDrawer(R.id.drawerTvMore);
        // Waits until the settings screen has set confirmYorN, so its account data is loaded
        // before the clicks.
        awaitField(settings, "confirmYorN");
        // Counts the logout calls so far, so the later assertion counts only those made here.
        long before = logoutRequests();
        settings.findViewById(R.id.login_out).performClick();
        answerLogout(DialogInterface.BUTTON_NEGATIVE);

        // With an expired token, the server refuses the confirmed logout with QUERY_VALIDATE_ERR,
        // which appears as a toast.
        XApp.getEditor().putString("sp_token", "expired-token").commit();
        settings.findViewById(R.id.login_out).performClick();
        answerLogout(DialogInterface.BUTTON_POSITIVE);
        awaitToast(ErrCode.QUERY_VALIDATE_ERR.getMsg());
        // Exactly one call was made: the cancelled attempt sent nothing and the refused one sent
        // one. The session and the token both stay.
        assertEquals(1, logoutRequests() - before);
        assertTrue(EmUtil.getIsLogin());
        assertNotNull(passenger.token);
    }

    private long logoutRequests() {
        return backend.requests().stream().filter(r -> r.path.equals("api/v1/resources/passenger/cancellation")).count();
    }

    @Test
    public void realNameIsVerifiedWithBothIdPhotosUploaded() throws Exception {
        SettingActivity settings = fromDrawer(R.id.drawerTvMore);
        awaitField(settings, "confirmYorN");
        settings.findViewById(R.id.confirm_ly).performClick();
        TrueNameConfirmActivity confirm = next(settings);
        // The settings screen hands the account state on as the confirmYorN extra, which is
        // noConfirm before verification.
        assertEquals("noConfirm", confirm.getIntent().getStringExtra("confirmYorN"));
        // The upload token must be loaded before any photo is picked.
        awaitField(confirm, "qiNiuToken");
        type(confirm, R.id.name, "林小雨");
        type(confirm, R.id.id_card_number, "33010619900101123X");
        // Bytes picked for the front and back, compared later with what the backend stored.
        byte[][] photos = new byte[2][];
        String[] sides = {"idPathFront", "idPathBack"};
        int[] slots = {R.id.front_ly, R.id.back_ly};
        // For each side, the test opens the slot's popup, chooses a photo, picks it, and waits
        // until the screen holds its path.
        for (int i = 0; i < 2; i++) {
            confirm.findViewById(slots[i]).performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            popup.getContentView().findViewById(R.id.choose_photo).performClick();
            photos[i] = pickPhoto(confirm);
            awaitField(confirm, sides[i]);
        }
        confirm.findViewById(R.id.confirm).performClick();

        TestHost.waitFor(confirm::isFinishing);
        // A successful submission finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        PersenalServiceEndpoints.Account account = personal.account(passenger.id);
        assertEquals(PersenalServiceEndpoints.REAL_NAME_DONE, account.realNameStatus);
        assertEquals("林小雨 33010619900101123X", account.realName + " " + account.idCard);
        // Each stored photo URL starts with IMG_SERVER. Cutting that prefix off gives the upload
        // key, whose bytes must equal those picked.
        assertArrayEquals(photos[0], personal.uploads.get(account.idCardFace.substring(Config.IMG_SERVER.length())));
        assertArrayEquals(photos[1], personal.uploads.get(account.idCardBack.substring(Config.IMG_SERVER.length())));
    }

    @Test
    public void realNameWithoutNameIdNumberOrPhotosIsRefused() {
        SettingActivity settings = fromDrawer(R.id.drawerTvMore);
        settings.findViewById(R.id.confirm_ly).performClick();
        TrueNameConfirmActivity confirm = next(settings);
        // Each row is a name, an ID number and the expected toast. In turn they show that the name
        // is checked before the number, and both before the front photo.
        String[][] inputs = {{"", "33010619900101123X", "姓名不能为空"}, {"林小雨", "", "身份证号不能为空"},
                {"林小雨", "33010619900101123X", "请上传身份证正面"}};
        for (String[] input : inputs) {
            type(confirm, R.id.name, input[0]);
            type(confirm, R.id.id_card_number, input[1]);
            confirm.findViewById(R.id.confirm).performClick();
            assertEquals(input[2], toast());
        }
        TestHost.waitFor(() -> true);
        assertFalse(confirm.isFinishing());
        // No submission went through, so the account stays REAL_NAME_NONE.
        assertEquals(PersenalServiceEndpoints.REAL_NAME_NONE, personal.account(passenger.id).realNameStatus);
    }

    @Test
    public void noticeMessagesListTheLatestNotice() {
        // The passenger id in the content ties the notice to this passenger.
        String content = "系统维护通知 " + passenger.id;
        personal.addNotice(content);
        Activity notices = fromDrawer(R.id.drawerTvInformation);
        assertEquals(content, text(row(list(notices, 1), 0), R.id.notice_content));
    }

    @Test
    public void feedbackListOpensTheDetailWhichMarksItRead() {
        Map<String, Object> feedback = personal.addFeedback(passenger.id, "taxi", "司机绕路", "T20240501", 1, 1);
        Activity list = fromDrawer(R.id.drawerLlFeedBack);
        View row = row(list(list, 1), 0);
        // The row shows the business, status, content and order number, plus a visible dot.
        assertEquals(Arrays.asList("出租车", "处理中", "司机绕路", "T20240501", View.VISIBLE), Arrays.asList(
                text(row, R.id.itemFeedBackListTvTitle), text(row, R.id.itemFeedBackListTvStatus),
                text(row, R.id.itemFeedBackListTvContent), text(row, R.id.itemFeedBackListTvOrderId),
                row.findViewById(R.id.itemFeedBackListIvDot).getVisibility()));

        row.performClick();
        Activity detail = next(list);
        TestHost.waitFor(() -> text(detail, R.id.feed_back_content_tv).equals("司机绕路"));
        assertEquals("出租车 处理中 T20240501", text(detail, R.id.feed_back_type_tv) + " "
                + text(detail, R.id.feed_back_status_tv) + " " + text(detail, R.id.feed_back_order_tv));
        // Once the detail has loaded, the backend record's isRead is 0.
        assertEquals(0, feedback.get("isRead"));
    }
}
