/*
 * Walks EmUtil's session and company getters through three states: before login, after
 * TestHost.login, and after a default company is stored for an area without business. employLogout
 * then clears the session and starts SplashActivity.
 */
package com.evterel.component.utils;

import android.app.Application;

import com.evterel.common.mvp.splash.SplashActivity;
import com.evterel.component.app.XApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.State;
import testsupport.TestHost;

import com.google.gson.Gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmUtilTest {

    @After
    public void closeScreens() {
        TestHost.closeScreens();
    }

    @Test
    public void sessionAndCompanyLoggedOutLoggedInAndWithoutCompany() {
        // With nothing stored, the getters return false, 0, null, 0 and a placeholder poiName
        // rather than failing.
        assertFalse(EmUtil.getIsLogin());
        assertEquals(0, EmUtil.getPasId());
        assertNull(EmUtil.getCompanyInfo());
        assertEquals(0, EmUtil.getCompanyId());
        assertEquals("未知", EmUtil.getLastLoc().poiName);

        State.Passenger passenger = TestHost.login("13800000051");
        assertTrue(EmUtil.getIsLogin());
        assertEquals(passenger.id, EmUtil.getPasId());
        assertEquals(1, EmUtil.getCompanyId());
        assertEquals("0571-88880000", EmUtil.getCompanyInfo().telephone);

        // an area without business: the splash stores the default company
        TestHost.locate(29.874556, 121.550357, "宁波市", "0574");
        // Writes the default company's JSON under SP_COMPANY_INFO, as the splash does for such an
        // area. The city check shows that the default company takes the city of the location just
        // set.
        XApp.getEditor().putString("SP_COMPANY_INFO", new Gson().toJson(EmUtil.getDefaultCompany())).commit();
        assertEquals(0, EmUtil.getCompanyId());
        assertEquals("宁波市", EmUtil.getCompanyInfo().city);

        Application app = RuntimeEnvironment.getApplication();
        EmUtil.employLogout(app);
        assertFalse(EmUtil.getIsLogin());
        assertEquals(0, EmUtil.getPasId());
        // After logout, the splash is the application's next started activity.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
