/*
 * Tests choosing the two ends of a trip on the query screen's map at a fixed screen size and
 * density. setUp logs in, sets a location, opens QueryLineActivity and waits until six markers are
 * drawn. pick converts a station marker's map position into screen pixels, sends a touch down and
 * up there, then clicks set-start or set-end in the info window. The tests check the chosen names,
 * the station extras sent on to the result screen, the hint and duplicate-end toasts, swapping the
 * ends and when the query button is enabled.
 */
package com.garvoza.bus;

import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.garvoza.bus.activity.QueryLineActivity;
import com.garvoza.bus.activity.QueryResultActivity;
import com.garvoza.bus.entity.BusStation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import testsupport.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers fix the screen size and density, and the pixel positions that pick taps on depend
 * on both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xxhdpi")
public class StationPickTest {

    @After
    public void closeScreens() {
        TestHost.closeScreens();
    }

    /**
     * activity and map are set again in setUp for each test; pick and text both read them.
     */
    private QueryLineActivity activity;
    private MapView map;

    @Before
    public void setUp() {
        TestHost.start();
        TestHost.login("13700000401");
        TestHost.locate(30.00, 120.10, "杭州市", "330100");
        activity = Robolectric.buildActivity(QueryLineActivity.class).setup().get();
        map = activity.findViewById(R.id.map_view);
        // five stations and the passenger's own position
        TestHost.waitFor(() -> map.getMap().getMapScreenMarkers().size() == 6);
    }

    @Test
    public void startAndEndPickedOnTheMapAreQueried() {
        // Station 401 becomes the start and 404 the end, which are the names asserted next.
        pick(401, R.id.set_start);
        pick(404, R.id.set_end);
        assertEquals("杭州汽车客运中心", text(R.id.choice_start));
        assertEquals("桐庐汽车站", text(R.id.choice_end));

        activity.findViewById(R.id.query_bus).performClick();

        // getNextStartedActivity returns null when the click started nothing, so a query that does
        // not open fails at the next line.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(QueryResultActivity.class.getName(), next.getComponent().getClassName());
        // Both ends go to QueryResultActivity as serialized BusStation extras, keyed startStation
        // and endStation, carrying the picked ids.
        assertEquals(401, ((BusStation) next.getSerializableExtra("startStation")).id);
        assertEquals(404, ((BusStation) next.getSerializableExtra("endStation")).id);
    }

    @Test
    public void endsMustBeTwoDifferentStationsBeforeTheQueryOpens() {
        // With no start picked yet, tapping the start field only shows a hint toast.
        activity.findViewById(R.id.choice_start).performClick();
        assertEquals("请点击地图上的站点选择起点", ShadowToast.getTextOfLatestToast());
        pick(402, R.id.set_start);
        // Picking 402 as the end as well is refused: a toast, the end stays blank and the query
        // button stays disabled.
        pick(402, R.id.set_end);
        assertEquals("起终点不能为同一站点", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.choice_end));
        assertFalse(activity.findViewById(R.id.query_bus).isEnabled());

        // swapping with one end chosen moves it over and leaves the other end blank
        activity.findViewById(R.id.change_start_end).performClick();
        assertEquals("", text(R.id.choice_start));
        assertEquals("萧山客运中心", text(R.id.choice_end));
        // After the swap the start is empty again, so tapping it repeats the hint.
        activity.findViewById(R.id.choice_start).performClick();
        assertEquals("请点击地图上的站点选择起点", ShadowToast.getTextOfLatestToast());

        // Start 403 and end 402 now differ, which is enough to enable the query.
        pick(403, R.id.set_start);
        assertTrue(activity.findViewById(R.id.query_bus).isEnabled());
    }

    /** Taps the station's marker on the map and the button of its info window. */
    private void pick(long stationId, int button) {
        // Every marker is checked, and only one whose attached object is a BusStation with the
        // given id is tapped; if none matches, no touch is sent and only the button click happens.
        for (Marker marker : map.getMap().getMapScreenMarkers()) {
            if (marker.getObject() instanceof BusStation && ((BusStation) marker.getObject()).id == stationId) {
                Point p = map.getMap().getProjection().toScreenLocation(marker.getPosition());
                // A down followed by an up at the same pixel is taken as a tap on the marker,
                // which opens its info window.
                map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
                map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
            }
        }
        // The set-start or set-end button is found under the map view, inside the info window the
        // tap opened.
        map.findViewById(button).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
