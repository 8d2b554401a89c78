/*
 * Robolectric tests of choosing a service region, from the home title or a fresh region screen.
 * setUp adds two companies to the backend's shared company list and fixes the device location with
 * TestHost.locate; tearDown removes the same two objects, so other tests see the list unchanged.
 * choose taps a city and then an area on the area screen, and passes that screen's result back to
 * the region screen. The chosen company is checked through EmUtil, which reads what the app
 * stored.
 */
package com.evterel.common.activity;

import android.app.Activity;
import android.content.Intent;

import com.evterel.common.*;
import com.evterel.common.mvp.home.HomeActivity;
import com.evterel.component.app.XApp;
import com.evterel.component.entity.CompanyInfo;
import com.evterel.component.utils.EmUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.TestHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegionTest {

    private JsonArray companies;
    /**
     * Built per test instance; tearDown removes these exact objects from the list.
     */
    private final JsonObject shanghai = company(2, "上海市", "021", "黄浦区", "310101");
    private final JsonObject binjiang = company(3, "杭州市", "0571", "滨江区", "330108");

    @Before
    public void setUp() {
        companies = TestHost.start().state().list("companies");
        companies.add(shanghai);
        companies.add(binjiang);
        // Latitude, longitude, city and city code that TestHost.locate gives the device.
        TestHost.locate(30.245853, 120.146290, "杭州市", "0571");
    }

    @After
    public void tearDown() {
        companies.remove(shanghai);
        companies.remove(binjiang);
        TestHost.closeScreens();
    }

    /** Home title → city → area: the company becomes the area's, the home shows it, and it is offered as history. */
    @Test
    public void cityAndAreaSelectMoveTheHomeToThatCompany() {
        TestHost.login("13500000001");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Tapping the home title opens the region screen.
        home.get().findViewById(R.id.title).performClick();
        RegionSelectActivity region = Robolectric.buildActivity(RegionSelectActivity.class, Ui.next()).setup().get();
        choose(region, "上海市", "黄浦区");
        TestHost.waitFor(region::isFinishing);

        assertEquals("服务区域改变成功", ShadowToast.getTextOfLatestToast());
        CompanyInfo company = EmUtil.getCompanyInfo();
        assertEquals(2, company.id);
        // The coordinates stored with the chosen company.
        assertEquals(31.231706, company.lat, 1e-6);
        assertEquals(121.472644, company.lon, 1e-6);
        // Pausing and resuming the home makes it show the newly chosen area in its toolbar.
        home.pause().resume();
        TestHost.waitFor(() -> Ui.texts(home.get().findViewById(R.id.cus_toolbar)).contains("黄浦区"));
        // A fresh region screen lists the last pick as history in city-area form.
        RegionSelectActivity again = Robolectric.buildActivity(RegionSelectActivity.class).setup().get();
        TestHost.waitFor(() -> Ui.texts(again).contains("上海市-黄浦区"));
    }

    /** An area whose district the map does not list by its codes is refused; a logged-out pick needs no token. */
    @Test
    public void areaMustMatchTheCitysDistrictByCodes() {
        // Nothing is logged in here, so the later pick must succeed without a token.
        RegionSelectActivity region = Robolectric.buildActivity(RegionSelectActivity.class).setup().get();
        choose(region, "杭州市", "滨江区");
        // The added area for this city is refused with the failure toast; the screen stays open
        // and no company is stored.
        TestHost.waitFor(() -> "获取中心点失败,请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(region.isFinishing());
        assertNull(EmUtil.getCompanyInfo());

        // The second area of the same city maps to the backend's own company with id 1.
        choose(region, "杭州市", "西湖区");
        TestHost.waitFor(region::isFinishing);
        assertEquals(1, EmUtil.getCompanyId());
        assertEquals("西湖区", EmUtil.getCompanyInfo().area);
        // The token stays empty, because nobody is logged in.
        assertEquals("", XApp.getMyPreferences().getString("sp_token", ""));
    }

    /** Taps the city, then the area in the area list, which hands it back. */
    private static void choose(RegionSelectActivity region, String city, String area) {
        TestHost.waitFor(() -> Ui.texts(region).contains(city));
        Ui.click(region, city);
        // The area request intent is kept so the area screen's result can be returned to it.
        Intent ask = shadowOf(region).getNextStartedActivityForResult().intent;
        AreaSelectActivity areas = Robolectric.buildActivity(AreaSelectActivity.class, Ui.next()).setup().get();
        Ui.click(areas, area);
        shadowOf(region).receiveResult(ask, Activity.RESULT_OK, shadowOf(areas).getResultIntent());
    }

    private static JsonObject company(long id, String city, String cityCode, String area, String adCode) {
        return new JsonParser().parse("{\"id\":" + id + ",\"cityCode\":\"" + cityCode + "\",\"adCode\":\"" + adCode
                + "\",\"city\":\"" + city + "\",\"area\":\"" + area + "\"}").getAsJsonObject();
    }
}
