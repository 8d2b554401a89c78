package com.garvoza.dzbus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.*;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.evterel.common.entity.Station;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.network.*;
import com.evterel.component.utils.TimeUtil;
import com.evterel.component.widget.SwipeRecyclerView;
import com.garvoza.dzbus.entity.QueryBusListBean;

import org.robolectric.Robolectric;

import java.time.*;

import static org.robolectric.Shadows.shadowOf;

/** What the custom bus tests share: screens, list rows, runs and bookings. */
public final class Dz {

    private Dz() {
    }

    /** Opens the screen an intent the app started asks for. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** "yyyy-MM-dd" of today plus days. */
    public static String day(int days) {
        return LocalDate.now().plusDays(days).toString();
    }

    public static Station city(String name, String cityCode) {
        Station city = new Station();
        city.stationName = name;
        city.cityCode = cityCode;
        return city;
    }

    /** Lets a few frames pass (layout, dialog buttons). */
    public static void frames() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static RecyclerView list(Object root, int id) {
        View v = view(root).findViewById(id);
        return v instanceof SwipeRecyclerView ? ((SwipeRecyclerView) v).getRecyclerView() : (RecyclerView) v;
    }

    /** Row i of a list, scrolled into view. */
    public static View row(RecyclerView list, int i) {
        frames();
        list.scrollToPosition(i);
        frames();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    public static String text(Object root, int id) {
        return ((TextView) view(root).findViewById(id)).getText().toString();
    }

    /** The picture an ImageView shows (its resource id, 0 for none). */
    public static int icon(Object root, int id) {
        Drawable d = ((ImageView) view(root).findViewById(id)).getDrawable();
        return d == null || d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == null
                ? 0 : shadowOf(d).getCreatedFromResId();
    }

    private static View view(Object root) {
        return root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root;
    }

    /** The day's run between two stops leaving the line's first stop at hour, as the run list gets it. */
    public static QueryBusListBean run(long startId, long endId, String day, String hour) {
        for (QueryBusListBean bean : service().getBanciInfo(startId, endId, day, 1, 1, 100).toBlocking().first().data) {
            if (TimeUtil.getTime("HH:mm", bean.time * 1000L).equals(hour)) {
                return bean;
            }
        }
        throw new AssertionError("no run at " + hour);
    }

    /** Books tickets of the run as the order form does; the unpaid order's id. */
    public static long book(QueryBusListBean run, int tickets) {
        return service().createOrder(run.startId, run.endId, run.id, "passenger", run.lineId, tickets,
                XApp.getMyPreferences().getString("passenger_phone", ""), "", "custom")
                .map(new HttpResultFunc2<Long>()).toBlocking().first();
    }

    private static BusService service() {
        return ApiManager.getInstance().createApi(Config.HOST, BusService.class);
    }
}
