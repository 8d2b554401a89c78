/*
 * Robolectric tests of the two home screens: the tile home, HomeActivity, and the tab home,
 * HomeMapActivity. setUp keeps the backend's common data, which tests change, such as ads, unread
 * notices and the list of businesses. Tests that change shared data put it back in a finally
 * block. passenger logs in and sets the profile's sex, which decides whether special car asks for
 * name and sex first. drawer joins the drawer's name, phone and unread count into one string for
 * comparison.
 */
package com.evterel.common.mvp.home;

import android.Manifest;
import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evterel.common.*;
import com.evterel.common.activity.HomeMapActivity;
import com.evterel.common.widget.HomeDialog;
import com.evterel.common.widget.RewardDialog;
import com.evterel.component.app.XApp;
import com.evterel.component.widget.CommonDialog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import backend.CommonServiceEndpoints;
import backend.State;
import testsupport.TestHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @After
    public void closeScreens() {
        TestHost.closeScreens();
    }

    private CommonServiceEndpoints.Data data;

    @Before
    public void setUp() {
        data = CommonServiceEndpoints.data(TestHost.start());
    }

    /** Popup ad and new coupon one after the other; banner; drawer; each tile opens its module. */
    @Test
    public void tileHomeShowsDialogsBannerDrawerAndOpensModules() {
        State.Passenger p = passenger("13700000001", 1);
        p.name = "王小明";
        // Three unread notices, shown as the last part of the drawer string.
        data.unreadNotices = 3;
        Map<String, Object> popup = new LinkedHashMap<>();
        popup.put("advertisementImg", "adv/popup.png");
        popup.put("displayPosition", 3);
        data.ads.add(popup);
        data.addNewCoupon(p.id, data.registerReward);
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            List<String> seen = new ArrayList<>();
            // The two dialogs may come in either order; each is closed by its own button so the
            // next one can show.
            for (int i = 0; i < 2; i++) {
                Dialog d = Ui.dialog(CommonDialog.class::isInstance);
                seen.add(d.getClass().getSimpleName() + Ui.texts(d));
                d.findViewById(d instanceof HomeDialog ? R.id.activity_home_dialog_close : R.id.dialog_iv).performClick();
            }
            // seen is the assertion message, so a failure shows which dialogs appeared.
            assertTrue(seen.toString(), seen.contains("HomeDialog[]") && seen.contains("RewardDialog[注册成功,送您一张新人券, 10元, 新人专享券, 去查看]"));
            assertEquals(3, ((ViewPager) ((ViewGroup) home.findViewById(R.id.frame_layout)).getChildAt(0)).getAdapter().getCount());
            home.findViewById(R.id.left_icon).performClick();
            // The drawer must show the name, the masked phone 137****0001 and the count 3.
            TestHost.waitFor(() -> drawer(home).equals("王小明 137****0001 3"));

            // Each tile's label paired with part of the class name its screen must start.
            String[][] tiles = {{"专车", "zhuanche.mvp.ZhuancheActivity"}, {"城际专线", "cityline.activity.CityLineMainActivity"},
                    {"城际拼车", "pinche.activity.PincheMainActivity"}, {"定制班车", "dzbus.activity.DzBusActivity"},
                    {"机场专线", "airline.activity.MainActivity"}};
            for (String[] tile : tiles) {
                Ui.click(home, tile[0]);
                Ui.next(tile[1]);
            }
        } finally {
            // Restores the shared ad list and notice count even when an assertion fails.
            data.ads.remove(popup);
            data.unreadNotices = null;
        }
    }

    /** Logged out a tile asks for the login; then taxi, custom bus, a paused and an unknown business. */
    @Test
    public void tileChoosesTheScreenByBusinessValue() {
        // Copy taken before clearing, put back in the finally block.
        List<Map<String, Object>> saved = new ArrayList<>(data.homeInfos);
        data.homeInfos.clear();
        for (String value : Arrays.asList("taxi", "custom", "rental", "bus")) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("label", value);
            info.put("value", value);
            data.homeInfos.add(info);
        }
        // A stored company so the home loads the business list.
        XApp.getEditor().putString("SP_COMPANY_INFO", TestHost.start().state().list("companies").get(0).toString()).commit();
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            TestHost.waitFor(() -> Ui.texts(home).contains("bus"));
            // Logged out, a tile starts the login screen instead of its module.
            Ui.click(home, "taxi");
            Ui.next("LoginActivity");
            passenger("13700000002", 1);
            Ui.click(home, "taxi");
            Ui.next("taxi.mvp.TaxiActivity");
            Ui.click(home, "custom");
            Ui.next("DzBusActivity");
            Ui.click(home, "rental");
            // The rental value shows a toast rather than opening a screen.
            assertEquals("业务正在重新梳理中,敬请期待...", ShadowToast.getTextOfLatestToast());
            Ui.click(home, "bus");
            // The unknown bus value starts no screen at all.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            data.homeInfos.clear();
            data.homeInfos.addAll(saved);
        }
    }

    /** One tab per business; each tab shows its module's fragment. */
    @Test
    public void tabHomeShowsTheFragmentOfEachBusiness() {
        passenger("13700000003", 1);
        HomeMapActivity home = Robolectric.buildActivity(HomeMapActivity.class).setup().get();
        TabLayout tabs = home.findViewById(R.id.home_map_tl);
        // The tabs arrive from the backend, so the test waits for all five.
        TestHost.waitFor(() -> tabs.getTabCount() == 5);
        String[] fragments = {"ZhuancheFragment", "CityLineFragment", "PinCheFragment", "DzBusFragment", "AirLineFragment"};
        for (int i = 0; i < fragments.length; i++) {
            tabs.getTabAt(i).select();
            TestHost.waitFor(() -> true);
            List<String> shown = new ArrayList<>();
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) {
                    shown.add(f.getClass().getSimpleName());
                }
            }
            // Exactly one fragment must be visible, the one for the selected tab.
            assertEquals(Arrays.asList(fragments[i]), shown);
        }
    }

    /** Special car without a sex on file asks for name and sex first; once saved it opens. */
    @Test
    public void specialCarAsksForNameAndSexFirst() {
        // Sex 0 is the case this test treats as not on file.
        State.Passenger p = passenger("13700000004", 0);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The drawer shows its nickname prompt in place of a name.
        TestHost.waitFor(() -> Ui.texts(home).contains("专车") && drawer(home).startsWith("快去设置昵称吧! 137****0004"));
        Ui.click(home, "专车");
        Dialog prompt = Ui.dialog(d -> d.findViewById(R.id.sex_bt) != null);
        // Submitting with neither name nor sex is refused.
        prompt.findViewById(R.id.sex_bt).performClick();
        assertEquals("未填写姓名和选择性别，请填写及选择后提交", ShadowToast.getTextOfLatestToast());
        ((EditText) prompt.findViewById(R.id.sex_et_name)).setText("李雷");
        prompt.findViewById(R.id.sex_rb_male).performClick();
        prompt.findViewById(R.id.sex_bt).performClick();
        TestHost.waitFor(() -> !prompt.isShowing());
        assertEquals("提交成功!", ShadowToast.getTextOfLatestToast());
        assertEquals("李雷", p.name);
        // Choosing male stores sex 1 in the profile.
        assertEquals(1, data.profile(p.id).sex);
        Ui.click(home, "专车");
        Ui.next("ZhuancheActivity");
    }

    /** Drawer "invite" shared to WeChat: back on the home the share is reported and its reward shown. */
    @Test
    public void inviteShareReportsTheShareAndShowsItsReward() {
        State.Passenger p = passenger("13700000005", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.drawerTvInvite).performClick();
        Dialog invite = Ui.dialog(d -> d.findViewById(R.id.lin_weixin) != null);
        // The share button is clicked again on each check until the dialog has closed.
        TestHost.waitFor(() -> invite.findViewById(R.id.lin_weixin).performClick() && !invite.isShowing());
        Ui.next("wxapi.WXEntryActivity");

        // Resuming the home reports the share and shows the reward dialog for it.
        home.pause().resume();
        assertEquals(Arrays.asList("分享成功,送您一张优惠券", "8折", "邀请奖励券", "去查看"),
                Ui.texts(Ui.dialog(RewardDialog.class::isInstance)));
        assertEquals(p.phone, data.invites.get(data.invites.size() - 1).get("phone"));
    }

    /** The drawer's name, phone and unread count. */
    private static String drawer(HomeActivity home) {
        String s = "";
        for (int id : new int[]{R.id.drawerTvName, R.id.drawerTvPhone, R.id.drawerTvInformationCount}) {
            s += ((TextView) home.findViewById(id)).getText() + " ";
        }
        // trim drops the space left after the last value.
        return s.trim();
    }

    private State.Passenger passenger(String phone, int sex) {
        State.Passenger p = TestHost.login(phone);
        data.profile(p.id).sex = sex;
        return p;
    }
}
