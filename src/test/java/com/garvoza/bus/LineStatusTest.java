/*
 * Checks that a paid order left unfinished brings the passenger back to its line status screen,
 * which keeps following the bus. The order is booked through Runs.book and then set to paid with
 * status 5 directly in backend state. The query screen then raises an alert dialog, and accepting
 * it finishes that screen and starts LineStatusActivity. Moving the run's lastStationId in the
 * backend must, after later polls of schedule/601, show the bus at the second station and redraw
 * the map.
 */
package com.garvoza.bus;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.garvoza.bus.activity.LineStatusActivity;
import com.garvoza.bus.activity.QueryLineActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.Backend;
import backend.BusServiceEndpoints;
import backend.State;
import testsupport.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LineStatusTest {

    /**
     * Runs after every test so that no screen or dialog is left over for the next one.
     */
    @After
    public void closeScreens() {
        TestHost.closeScreens();
    }

    @Test
    public void unfinishedTripIsResumedAndItsLineFollowsTheBus() {
        Backend b = TestHost.start();
        TestHost.login("13700000431");
        TestHost.locate(30.27, 120.15, "杭州市", "330100");
        // Runs.book sets run 601 to leave in 60 minutes with 40 seats and orders one ticket from
        // station 401 to 404, returning the new order id.
        long id = Runs.book(b, 1);
        State.Order order = b.state().order(id);
        // Paid and status are written straight into the backend's order, so no payment flow runs
        // before the query screen starts.
        order.paid = true;
        order.status = 5;

        QueryLineActivity query = Robolectric.buildActivity(QueryLineActivity.class).setup().get();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(query::isFinishing);
        // The intent is sent through a Parcel first, so the next screen reads copied extras as it
        // would when the system starts it.
        Intent next = Runs.delivered(shadowOf(query).getNextStartedActivity());
        assertEquals(LineStatusActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<LineStatusActivity> c = Robolectric.buildActivity(LineStatusActivity.class, next).setup();
        LineStatusActivity a = c.get();
        // The line name stays empty until the first load answers, so waiting on it keeps the next
        // steps from racing that load.
        TestHost.waitFor(() -> !((TextView) a.findViewById(R.id.line_name)).getText().toString().isEmpty());
        a.findViewById(R.id.expand_control).performClick();
        RecyclerView stations = a.findViewById(R.id.recycler_view);
        // Rows are only bound after layout passes; each check first idles the main looper for 400
        // ms, until row 3, the last of the four stations, exists.
        TestHost.waitFor(() -> {
            Runs.frames();
            return stations.findViewHolderForAdapterPosition(3) != null;
        });
        assertEquals("杭州汽车客运中心", text(stations, 0, R.id.station_name));
        assertEquals("(上车点)", text(stations, 0, R.id.tag));
        assertEquals("(下车点)", text(stations, 3, R.id.tag));
        // Before the bus moves, row 1 shows no current-station mark.
        assertEquals(View.GONE, row(stations, 1).findViewById(R.id.current_station).getVisibility());

        // the bus passes 萧山客运中心: the next poll of the run shows it there
        BusServiceEndpoints.data(b).schedule(601).lastStationId = 402;
        // The change is only seen through a poll made after it, so this wait can succeed only
        // after at least one further request for schedule/601.
        TestHost.waitFor(() -> {
            Runs.frames();
            return row(stations, 1).findViewById(R.id.current_station).getVisibility() == View.VISIBLE;
        });
        assertTrue(b.requests().stream().filter(r -> r.path.endsWith("schedule/601")).count() >= 2);
        // redrawn: the four stations and the passenger's own position
        List<Marker> markers = ((MapView) a.findViewById(R.id.map_view)).getMap().getMapScreenMarkers();
        assertEquals(5, markers.size());
        // Exactly one of the five markers has z-index 1.
        assertEquals(1, markers.stream().filter(m -> m.getZIndex() == 1f).count());
        c.pause().stop().destroy();
    }

    /**
     * Throws NullPointerException when no view holder is bound at that position, so callers must
     * wait for binding first.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }
}
