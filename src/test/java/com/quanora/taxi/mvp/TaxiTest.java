/*
 * Drives the taxi entry points under Robolectric, using the special-car helpers and the shared
 * backend from ZhuancheTest. One test books through the /taxi/TaxiActivity route, then opens the
 * same route again with a running order under the taxiOrder key. The other adds a taxi entry to
 * the map home's tab list and books from that tab.
 */
package com.quanora.taxi.mvp;

import android.support.design.widget.TabLayout;

import com.alibaba.android.arouter.launcher.ARouter;
import com.evterel.common.activity.HomeMapActivity;
import com.quanora.zhuanche.R;
import com.quanora.zhuanche.mvp.RunningFragment;
import com.quanora.zhuanche.mvp.ZhuancheFragment;
import com.quanora.zhuanche.mvp.ZhuancheTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.CommonServiceEndpoints;
import testsupport.TestHost;

import static com.quanora.zhuanche.mvp.ZhuancheTest.backend;
import static com.quanora.zhuanche.mvp.ZhuancheTest.book;
import static com.quanora.zhuanche.mvp.ZhuancheTest.host;
import static com.quanora.zhuanche.mvp.ZhuancheTest.next;
import static com.quanora.zhuanche.mvp.ZhuancheTest.order;
import static com.quanora.zhuanche.mvp.ZhuancheTest.start;
import static com.quanora.zhuanche.mvp.ZhuancheTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The taxi entries run the special-car screen: the /taxi/TaxiActivity route and the taxi tab. */
@RunWith(RobolectricTestRunner.class)
public class TaxiTest {

    @Before
    public void setUp() {
        // Each test gets its own backend and a newly signed-in passenger, so orders from other
        // tests never show up here.
        ZhuancheTest.signIn();
    }

    @After
    public void closeScreens() {
        // The helper's list holds every screen its start method built, and closing them stops
        // their order polling before the host shuts down.
        ZhuancheTest.closeScreens();
        TestHost.closeScreens();
    }

    @Test
    public void taxiRouteBooksAndOpensOrderGivenAsTaxiOrder() {
        ARouter.getInstance().build("/taxi/TaxiActivity").navigation();
        TaxiActivity booking = start(next());
        long id = book(host(booking));
        // A freshly created order has status 1 in the backend, so this shows the route really
        // booked instead of only opening the screen.
        assertEquals(1, backend.state().order(id).status);

        // An order moved to status 15 opens on the running panel, which is what the wait below
        // checks.
        long running = order(1, 15);
        // The JSON extra carries only the id, so the screen must load the rest of the order
        // itself, including the driver name the wait checks.
        ARouter.getInstance().build("/taxi/TaxiActivity").withString("taxiOrder", "{\"id\":" + running + "}").navigation();
        ZhuancheFragment f = host(start(next()));
        TestHost.waitFor(() -> f.getCurrentFragment() instanceof RunningFragment && "王师傅".equals(text(f, R.id.driver_name)));
        assertEquals(running, f.getZhuancheOrder().orderId);
    }

    @Test
    public void taxiTabOfMapHomeBooks() {
        // This is the backend's live tab list, changed in place, so the finally block has to take
        // the added entry out again.
        List<Map<String, Object>> tabs = CommonServiceEndpoints.data(backend).homeInfos;
        Map<String, Object> taxi = new LinkedHashMap<>();
        taxi.put("label", "出租车");
        taxi.put("value", "taxi");
        tabs.add(taxi);
        try {
            HomeMapActivity home = start(HomeMapActivity.class);
            TabLayout tabLayout = home.findViewById(R.id.home_map_tl);
            // The tabs are built after the home data loads, so the count only matches the list
            // size once the added entry has a tab.
            TestHost.waitFor(() -> tabLayout.getTabCount() == tabs.size());
            // The taxi entry was appended, so its tab is the last one.
            tabLayout.getTabAt(tabs.size() - 1).select();
            TestHost.waitFor(() -> host(home) instanceof TaxiFragment);
            ZhuancheFragment f = host(home);
            long id = book(f);
            // The fragment's order id and the backend's status 1 must both hold, which shows the
            // tab booked through the taxi screen.
            assertTrue(f.getZhuancheOrder().orderId == id && backend.state().order(id).status == 1);
        } finally {
            tabs.remove(taxi);
        }
    }
}
