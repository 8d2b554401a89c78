package com.garvoza.pinche;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** What the carpool tests share: screens opened from the intents the app starts, map drags, bookings. */
public final class Carpool {

    private Carpool() {
    }

    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /** Opens a screen; {@link #closeAll()} closes it after the test. */
    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller;
    }

    /** Opens the screen an intent the app started asks for. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> open(Intent intent) {
        try {
            return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Closes the screens the test opened, so that no poller, timer or EventBus subscriber outlives it. */
    public static void closeAll() {
        for (ActivityController<?> controller : OPENED) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        OPENED.clear();
    }

    /** The finger drags the map so that target comes under the centre pin. */
    public static void dragTo(MapView map, LatLng target) {
        Point from = map.getMap().getProjection().toScreenLocation(target);
        Point to = map.getMap().getProjection().toScreenLocation(map.getMap().getCameraPosition().target);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to.x, to.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to.x, to.y, 0));
    }

    /** Books tickets of the 07:00 run two days ahead, 西湖片区 → 人民广场片区 as the order form does; the unpaid order's id. */
    public static long book(int tickets) {
        long timeSlotId = 401 * 100000L + LocalDate.now().plusDays(2).toEpochDay();
        String places = "[{\"address\":\"北山街\",\"latitude\":30.25,\"longitude\":120.14,\"sort\":0,\"type\":1},"
                + "{\"address\":\"人民大道\",\"latitude\":31.23,\"longitude\":121.47,\"sort\":0,\"type\":3}]";
        return ApiManager.getInstance().createApi(Config.HOST, PincheService.class)
                .createOrder(timeSlotId, 101, 201, tickets, XApp.getMyPreferences().getString("passenger_phone", ""),
                        1, places, "", null, "passenger")
                .map(new HttpResultFunc2<Long>()).toBlocking().first();
    }
}
