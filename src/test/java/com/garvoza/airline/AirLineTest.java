/*
 * Robolectric tests of the airport line list, shown both on its own screen and as the fifth tab of
 * the home map, for a passenger signed in and located in Hangzhou. lines() advances the main
 * looper until the third row exists, and text() reads a view from a laid-out row. Tapping a line
 * must start the booking screen with that line's stations and today's date.
 */
package com.garvoza.airline;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evterel.common.activity.HomeMapActivity;
import com.evterel.common.entity.Station;
import com.evterel.component.widget.SwipeRecyclerView;
import com.garvoza.airline.activity.MainActivity;
import com.garvoza.pinche.activity.BanciInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import testsupport.TestHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AirLineTest {

    @After
    public void closeScreens() {
        TestHost.closeScreens();
    }

    @Before
    public void setUp() {
        TestHost.start();
        TestHost.login("13700000441");
        TestHost.locate(30.27, 120.15, "杭州市", "330100");
    }

    @Test
    public void airportLineScreenListsTheLinesAndALineOpensItsBooking() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("机场专线", ((TextView) a.findViewById(R.id.title)).getText().toString());
        RecyclerView lines = lines(a.findViewById(R.id.main_srv));
        assertEquals("西湖片区", text(lines, 0, R.id.main_item_tv_start));
        assertEquals("人民广场片区", text(lines, 0, R.id.main_item_tv_end));

        // Row 1 is tapped, so the started intent must carry its stations, not those of row 0.
        lines.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BanciInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("杭州东站片区", ((Station) next.getSerializableExtra("startStation")).stationName);
        assertEquals("人民广场片区", ((Station) next.getSerializableExtra("endStation")).stationName);
        // The day extra is today in the MM月dd日 pattern, so the expected value is formatted the
        // same way at run time.
        assertEquals(new SimpleDateFormat("MM月dd日").format(new Date()), next.getStringExtra("day"));
    }

    @Test
    public void homeAirportTabShowsTheLines() {
        HomeMapActivity home = Robolectric.buildActivity(HomeMapActivity.class).setup().get();
        TabLayout tabs = home.findViewById(R.id.home_map_tl);
        // The tabs arrive after the home screen loads, so their count is waited for; index 4 is
        // the fifth and last tab.
        TestHost.waitFor(() -> tabs.getTabCount() == 5);
        assertEquals("机场专线", tabs.getTabAt(4).getText());
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(4).performClick();
        TestHost.waitFor(() -> home.findViewById(R.id.main_srv) != null);

        RecyclerView lines = lines(home.findViewById(R.id.main_srv));
        // In the tab, the third row runs the reverse way of the first row on the standalone
        // screen.
        assertEquals("人民广场片区", text(lines, 2, R.id.main_item_tv_start));
        assertEquals("西湖片区", text(lines, 2, R.id.main_item_tv_end));
    }

    /** The list of the airport line fragment once the stand-in's three lines are laid out. */
    private static RecyclerView lines(SwipeRecyclerView view) {
        RecyclerView list = view.getRecyclerView();
        TestHost.waitFor(() -> {
            // Each poll advances the main looper by 100 ms so posted loads and layout run; the
            // list is ready once position 2 has a view holder.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.findViewHolderForAdapterPosition(2) != null;
        });
        return list;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}
