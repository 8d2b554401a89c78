/*
 * Drives SplashActivity under Robolectric against the backend that TestHost starts, and checks
 * where the app goes after the permission explanation and the permission answer. Each test starts
 * the host and fixes the phone's location with TestHost.locate. It then builds the splash and
 * waits with Ui.next for the named home screen. The shared start helper clicks the dialog's
 * positive button before answering the permission request. closeScreens runs after each test so
 * that screens left open do not carry into the next one.
 */
package com.evterel.common.mvp.splash;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.evterel.common.Ui;
import com.evterel.component.entity.CompanyInfo;
import com.evterel.component.utils.EmUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import backend.CommonServiceEndpoints;
import testsupport.TestHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void closeScreens() {
        TestHost.closeScreens();
    }

    /**
     * Class name fragment that Ui.next waits for. It is the home reached in tiles mode, which the
     * second test restores in its finally block.
     */
    private static final String TILES = "mvp.home.HomeActivity";

    /** Permissions explained and allowed, the phone located: the home of the company there opens. */
    @Test
    public void startOpensTheHomeOfTheCompanyWhereThePhoneIs() {
        TestHost.start();
        TestHost.locate(30.245853, 120.146290, "杭州市", "0571");
        SplashActivity splash = start(true);
        Ui.next(TILES);
        // The splash finishes itself once it has handed over to the home screen.
        assertTrue(splash.isFinishing());
        CompanyInfo company = EmUtil.getCompanyInfo();
        // For this location the backend answers with company id 1 and the area checked next.
        assertEquals(1, company.id);
        assertEquals("西湖区", company.area);
    }

    /** Tab mode opens the tab home; an area without business goes on without a company; a refusal ends the app. */
    @Test
    public void homeFollowsTheModeAndAnAreaWithoutBusinessHasNoCompany() {
        CommonServiceEndpoints.Data data = CommonServiceEndpoints.data(TestHost.start());
        // These permissions are granted beforehand, so the launches below use buildActivity
        // directly rather than start, which clicks a dialog and answers a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE);
        // modeType is shared backend data. The finally block puts tiles back so that later tests
        // see that mode even if an assertion here fails.
        data.modeType = CommonServiceEndpoints.MODE_TABS;
        try {
            TestHost.locate(30.245853, 120.146290, "杭州市", "0571");
            Robolectric.buildActivity(SplashActivity.class).setup();
            Ui.next("HomeMapActivity");
            // A location with no business on the backend. The splash still reaches the tiles home,
            // but the company id is 0 and the city comes from the location.
            TestHost.locate(39.903179, 116.397755, "北京市", "010");
            Robolectric.buildActivity(SplashActivity.class).setup();
            Ui.next(TILES);
            assertEquals(0, EmUtil.getCompanyId());
            assertEquals("北京市", EmUtil.getCompanyInfo().city);
        } finally {
            data.modeType = CommonServiceEndpoints.MODE_TILES;
        }
        // With one needed permission denied, start(false) refuses the request, and the splash
        // finishes with the exit toast checked below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(start(false).isFinishing());
        assertEquals("未能获得必要权限，即将退出", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a fresh splash, then accepts the latest dialog, which must be an AlertDialog, so that
     * the permission request follows. It then answers that request with allow and returns the
     * activity for the finishing checks.
     */
    private static SplashActivity start(boolean allow) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.answerPermissions(splash, allow);
        return splash;
    }
}
