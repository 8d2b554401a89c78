/*
 * Follows an order status push from the backend through the MQTT connection into the app, in two
 * situations. With no OrderChangeObserver registered, the push becomes a system notification whose
 * id comes from the order id. Its intent opens ZhuancheActivity with the order as JSON. With an
 * observer registered, the change goes to that observer and the notification stays as it was.
 * setUp starts the backend, and tearDown releases MqttManager before closing screens so that no
 * connection carries over.
 */
package com.evterel.component.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evterel.component.entity.ZhuancheOrder;
import com.google.gson.Gson;
import com.quanora.zhuanche.mvp.ZhuancheActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.State;
import testsupport.TestHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MqttPushTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = TestHost.start();
    }

    @After
    public void tearDown() {
        MqttManager.release();
        TestHost.closeScreens();
    }

    @Test
    public void orderPushThroughBrokerReachesObserverElseNotificationOpensTheOrder() {
        State.Passenger passenger = TestHost.login("13800000021");
        // The push connection is made after login and before any status change, so the pushes
        // below can reach this passenger.
        TestHost.connectPush();
        long orderId = backend.state().newOrder(passenger.id, "special", 5).id;

        // nobody on screen observes orders: a system notification that opens the order
        backend.advance(orderId, 10);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification id is the order id narrowed to int, in both the lookup and the check.
        TestHost.waitFor(() -> notifications.getNotification((int) orderId) != null);
        Notification notification = notifications.getNotification((int) orderId);
        assertEquals("专车订单", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("司机已接单", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ZhuancheActivity.class.getName(), open.getComponent().getClassName());
        // The zhuancheOrder extra holds the order as JSON, and its orderId must match.
        assertEquals(orderId, new Gson().fromJson(open.getStringExtra("zhuancheOrder"), ZhuancheOrder.class).orderId);

        // a screen observing orders gets the change instead
        List<String> seen = new ArrayList<>();
        OrderChangeObserver observer = new OrderChangeObserver() {
            @Override
            public void onOrderStatusChange(long id, int status, String serviceType) {
                seen.add(id + "/" + status + "/" + serviceType);
            }

            @Override
            public void onDriverLocChange(long id, double lat, double lng, float bearing, String serviceType) {
            }
        };
        // The observer is removed in finally so that a failure or timeout does not leave it
        // registered on the shared MessageReceiver instance.
        MessageReceiver.getInstance().addObserver(observer);
        try {
            // Status 20 now reaches the observer, which records it as id/status/serviceType.
            backend.advance(orderId, 20);
            TestHost.waitFor(() -> !seen.isEmpty());
        } finally {
            MessageReceiver.getInstance().deleteObserver(observer);
        }
        assertEquals(orderId + "/20/special", seen.get(0));
        // There is still one notification, with the earlier text, so the observed change posted no
        // notification.
        assertEquals(1, notifications.size());
        assertEquals("司机已接单", notifications.getNotification((int) orderId).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
