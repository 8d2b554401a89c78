/*
 * Robolectric checks of app start-up, config loading and the WeChat share entry. Each test drives
 * the app the way the system or a user would, through broadcasts, TestHost location fixes and
 * activity builds, and then reads back notifications, toasts, Config fields or received fixes.
 * closeScreens runs after every test to shut the screens that TestHost opened.
 */
package com.calvinia.trip.android.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calvinia.trip.android.client.config.MainConfig;
import com.calvinia.trip.android.client.wxapi.WXEntryActivity;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.entity.EmLoc;
import com.evterel.component.loc.LocObserver;
import com.evterel.component.loc.LocReceiver;
import com.evterel.component.push.MessageReceiver;
import com.evterel.component.utils.EmUtil;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import testsupport.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @After
    public void closeScreens() {
        // Runs after each test, whether it passed or failed.
        TestHost.closeScreens();
    }

    @Test
    public void appStartsWithConfigOrderNotificationsAndLocation() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the Application named in the manifest, so this confirms the app's
        // own class was started.
        assertTrue(app instanceof Application);
        assertEquals("passenger-app", Config.APP_KEY);
        assertEquals("wx0000000000000000", Config.WX_APP_ID);
        assertEquals("tts-app-secret", Config.TTS_APP_SECRET);

        // A status broadcast for order 77; the lookup below expects the notification to use the
        // order id as its id.
        Intent status = new Intent(MessageReceiver.MSG_ORDER_STATUS_CHANGE).setPackage(app.getPackageName())
                .putExtra("orderId", 77L).putExtra("serviceType", "cityline").putExtra("status", 35);
        // With a permission given, only receivers that hold it get the broadcast.
        app.sendBroadcast(status, EmUtil.getBroadCastPermission());
        // Broadcasts are delivered on the main looper, so idling it delivers this one before the
        // notification is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(77);
        assertEquals("城际专线订单", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("专线订单已取消", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sets the fix TestHost will report, which the observer below should then receive from the
        // location service.
        TestHost.locate(30.274084, 120.15507, "杭州市", "0571");
        List<EmLoc> fixes = new ArrayList<>();
        LocObserver observer = fixes::add;
        LocReceiver.getInstance().addObserver(observer);
        // The finally block removes the observer even when waitFor fails, so it cannot collect
        // fixes in later tests.
        try {
            XApp.getInstance().startLocService();
            TestHost.waitFor(() -> !fixes.isEmpty());
        } finally {
            LocReceiver.getInstance().deleteObserver(observer);
        }
        // Only the first fix is checked, to within 1e-6 degrees.
        assertEquals(30.274084, fixes.get(0).latitude, 1e-6);
        assertEquals("杭州市", fixes.get(0).city);
    }

    @Test
    public void mainConfigKeepsConfigOnBlankAndFailsOnMalformed() {
        // Seeds a value that loading a blank config must leave in place.
        Config.APP_KEY = "kept";
        loadConfig("  ");
        assertEquals("kept", Config.APP_KEY);
        try {
            // A truncated JSON object has to throw, carrying the app's own message rather than the
            // parser's.
            loadConfig("{\"APP_KEY\": ");
            fail("malformed config accepted");
        } catch (RuntimeException e) {
            assertEquals("配置信息加载错误", e.getMessage());
        }
    }

    @Test
    public void weChatShareResultClosesEntryShowingFailureOnly() {
        // Each call builds a fresh entry activity; both results finish it, but only the failure
        // shows a toast, so none may exist after the success.
        assertTrue(shareResult(BaseResp.ErrCode.ERR_OK).isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(shareResult(BaseResp.ErrCode.ERR_SENT_FAILED).isFinishing());
        assertEquals("微信分享失败", ShadowToast.getTextOfLatestToast());
    }

    /** WeChat's answer to a share as it reaches the app's entry activity. */
    private static WXEntryActivity shareResult(int errCode) {
        // Packs the response into extras the way WeChat's SDK does, so the activity finds it in
        // its launch intent.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(bundle)).setup().get();
    }

    private static void loadConfig(String json) {
        // The anonymous subclass replaces the asset read with the given text; constructing it is
        // what triggers loading.
        new MainConfig(RuntimeEnvironment.getApplication()) {
            @Override
            public String getFromAssets(Context context, String fileName) {
                return json;
            }
        };
    }
}
