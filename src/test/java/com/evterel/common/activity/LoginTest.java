/*
 * Robolectric tests that drive login screen by screen against the backend that TestHost.start
 * returns, closing leftover screens after each test. Robolectric does not launch started
 * activities, so each next screen is built by hand from the intent the previous one started, which
 * Ui.next hands back. Sending the SMS code goes through a captcha picture screen. The captcha
 * answer is looked up from the backend by the randomStr of the last captcha request. The SMS code
 * is read back from the backend for the phone, so the test can answer both steps itself.
 */
package com.evterel.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.evterel.common.*;
import com.evterel.component.app.XApp;
import com.evterel.component.entity.RecordResource;
import com.evterel.component.utils.EmUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Request;
import testsupport.TestHost;

import static backend.CommonServiceEndpoints.captchaCode;
import static backend.CommonServiceEndpoints.lastSmsCode;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void closeScreens() {
        TestHost.closeScreens();
    }

    private Backend backend;

    @Before
    public void setUp() {
        // Kept so the endpoint helpers lastSmsCode and captchaCode can query the same backend the
        // app talks to.
        backend = TestHost.start();
    }

    /** Phone, captcha picture, SMS code: signed in, the home opens with the new passenger's reward. */
    @Test
    public void loginWithPhoneCaptchaAndSmsCodeOpensHome() {
        // codeScreen stores a service-area company first, so the login screen lets the phone
        // through to the code screen.
        IdentifyCodeActivity code = codeScreen("13600000001");
        assertTrue(Ui.texts(code).contains("13600000001"));
        sendSms(code);
        // The code the backend sent to this phone; a value never sent would be refused, as the
        // second test shows.
        type(code, R.id.identify_code_et, lastSmsCode(backend, "13600000001"));
        code.findViewById(R.id.login_btn).performClick();

        // The home must be the next started screen, and the code screen must finish behind it.
        Intent home = Ui.next("mvp.home.HomeActivity");
        assertTrue(code.isFinishing());
        // The saved sp_token must equal the token the backend holds for the passenger whose id the
        // app stored after login.
        assertEquals(backend.state().passenger(EmUtil.getPasId()).token, XApp.getMyPreferences().getString("sp_token", ""));
        assertEquals("注册成功,送您一张新人券", ((RecordResource) home.getSerializableExtra("recordResource")).activityTips);
    }

    /** A short phone, no service area, no code asked for, a blank or a wrong code: refused with the app's message. */
    @Test
    public void loginRefusals() {
        // No company info is stored yet in this test, so even a valid eleven-digit phone is
        // refused for having no service area.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_mobile_et, "13600000002");
        login.findViewById(R.id.next_step_btn).performClick();
        assertEquals("该地暂无服务区域,无法登录", ShadowToast.getTextOfLatestToast());
        // A company is stored before the short phone is tried, so this refusal can only come from
        // the length check.
        XApp.getEditor().putString("SP_COMPANY_INFO", backend.state().list("companies").get(0).toString()).commit();
        type(login, R.id.input_mobile_et, "1360000");
        login.findViewById(R.id.next_step_btn).performClick();
        assertEquals("请输入11位电话号码", ShadowToast.getTextOfLatestToast());

        IdentifyCodeActivity code = codeScreen("13600000002");
        // Before any code was asked for, login is refused with the ask-first message; after
        // sendSms with a blank field it asks for the code instead.
        code.findViewById(R.id.login_btn).performClick();
        assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());
        sendSms(code);
        code.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // Picks a code sure to differ from the real one: if the sent code is 000000 it types
        // 111111, otherwise 000000.
        type(code, R.id.identify_code_et, lastSmsCode(backend, "13600000002").equals("000000") ? "111111" : "000000");
        code.findViewById(R.id.login_btn).performClick();
        // Waits because the wrong-code refusal arrives with the backend's answer, not at the
        // click.
        TestHost.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(EmUtil.getIsLogin() || code.isFinishing());
    }

    /** In the service area, the phone typed on the login screen reaches the SMS code screen. */
    private IdentifyCodeActivity codeScreen(String phone) {
        XApp.getEditor().putString("SP_COMPANY_INFO", backend.state().list("companies").get(0).toString()).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_mobile_et, phone);
        login.findViewById(R.id.next_step_btn).performClick();
        return Robolectric.buildActivity(IdentifyCodeActivity.class, Ui.next()).setup().get();
    }

    /** "获取验证码": a wrong captcha answer gets a new picture, the right one sends the SMS. */
    private void sendSms(IdentifyCodeActivity code) {
        // The tap starts the captcha screen for a result; its request intent is kept so the answer
        // can be delivered back at the end.
        code.findViewById(R.id.get_identify_code_tv).performClick();
        Intent ask = shadowOf(code).getNextStartedActivityForResult().intent;
        ImageCodeActivity image = Robolectric.buildActivity(ImageCodeActivity.class, Ui.next()).setup().get();
        // The randomStr of the first picture, remembered so the test can tell when a new picture
        // has been requested.
        String first = captcha();
        // A wrong four-character answer; the screen must then load a different picture before the
        // real answer is typed.
        type(image, R.id.input_code, "abcd");
        TestHost.waitFor(() -> !first.equals(captcha()));
        type(image, R.id.input_code, captchaCode(backend, captcha()));
        TestHost.waitFor(image::isFinishing);
        assertEquals("验证码已发送，请注意查收", ShadowToast.getTextOfLatestToast());
        // Hands the captcha screen's result back to the code screen, as if the captcha screen had
        // returned normally.
        shadowOf(code).receiveResult(ask, Activity.RESULT_OK, shadowOf(image).getResultIntent());
    }

    /** The randomStr of the captcha picture the screen loaded last. */
    private String captcha() {
        // One-element array so the lambda below can assign the found value.
        String[] last = new String[1];
        TestHost.waitFor(() -> {
            // The loop keeps overwriting, so after a refresh the newest captcha request wins.
            for (Request r : backend.requests()) {
                if (r.path.startsWith("api/v1/system/captcha/code/")) {
                    last[0] = r.pathParams.get("randomStr");
                }
            }
            // Done only once a captcha was requested and the backend already knows its answer.
            return last[0] != null && captchaCode(backend, last[0]) != null;
        });
        return last[0];
    }

    /**
     * setText fires the field's text listeners, so screens that react to typing behave as if the
     * user typed.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }
}
