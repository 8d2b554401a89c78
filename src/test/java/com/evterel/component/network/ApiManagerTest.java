/*
 * Checks ApiManager's Retrofit clients end to end against the TestHost backend. A request leaves
 * encrypted on the wire, the backend reads the clear value, and HttpResultFunc2 unwraps the reply
 * into its data. setUp starts the backend before each test. Each test compares rawParams, the form
 * value as sent, with param, the value the backend reads. It also checks the data returned through
 * a blocking observable.
 */
package com.evterel.component.network;

import com.evterel.component.ApiService;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.entity.EvaInfo;
import com.evterel.component.result.EmResult2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.Request;
import backend.State;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import rx.Observable;
import testsupport.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

    @After
    public void closeScreens() {
        TestHost.closeScreens();
    }

    /** A request marked for RSA like the modules' services mark theirs; answered by an echo route. */
    interface RsaEchoService {
        /**
         * The type:rsa header marks this call for RSA encryption; the second test asserts that the
         * backend received it.
         */
        @Headers("type:rsa")
        @FormUrlEncoded
        @POST("test/rsa-echo")
        Observable<EmResult2<String>> echo(@Field("value") String value);
    }

    private Backend backend;

    @Before
    public void setUp() {
        backend = TestHost.start();
    }

    @Test
    public void queryOrderEvasReachesStandInEncryptedAndComesBackAsEvaInfos() throws Exception {
        // The passenger logs in on the backend state and its token is stored under sp_token, so
        // the client calls as this passenger; request.caller() checks this below.
        State.Passenger passenger = backend.state().login("13800000001", Config.APP_KEY);
        XApp.getEditor().putString("sp_token", passenger.token).commit();
        long orderId = backend.state().newOrder(passenger.id, "special", 30).id;

        // toBlocking().first() waits for the single reply, so the assertions below run only after
        // the request has reached the backend.
        List<EvaInfo> evas = ApiManager.getInstance().createApi(Config.HOST, ApiService.class)
                .queryOrderEvas(orderId, 4)
                .map(new HttpResultFunc2<List<EvaInfo>>())
                .toBlocking().first();

        Request request = backend.lastRequest("api/v1/system/article/evaluate/byOrderId/" + orderId);
        // After URL decoding, the raw grade must still differ from 4, which shows it was not sent
        // as plain text. param still reads 4.
        assertNotEquals("4", URLDecoder.decode(request.rawParams.get("grade"), "UTF-8"));
        assertEquals("4", request.param("grade"));
        assertEquals(Config.APP_KEY, request.appKey());
        assertSame(passenger, request.caller());
        List<String> contents = new ArrayList<>();
        for (EvaInfo eva : evas) {
            contents.add(eva.content);
        }
        // The returned evaluations, in order, must be exactly the backend's tags for grade 4.
        assertEquals(backend.state().evaluateTags(4), contents);
    }

    @Test
    public void valueThatRsaUtilsEncryptsIsReadBackRightByStandIn() throws Exception {
        // A route added for this test only. It replies with the value it read, so the echo proves
        // the whole round trip.
        backend.route("POST", "test/rsa-echo", r -> Backend.ok(r.param("value")));
        // longer than one RSA block (117 bytes), with characters that URL encoding changes
        String plain = "杭州市西湖区文三路 100 号 & 宁波市海曙区 = 上车点/下车点 ? 50% + 折扣，共两段行程的测试数据";

        // HttpResultFunc2 maps the EmResult2 reply to its data string.
        String echoed = ApiManager.getInstance().createApi(Config.HOST, RsaEchoService.class)
                .echo(plain)
                .map(new HttpResultFunc2<String>())
                .toBlocking().first();

        Request request = backend.lastRequest("test/rsa-echo");
        assertEquals("rsa", request.header("type"));
        assertNotEquals(plain, URLDecoder.decode(request.rawParams.get("value"), "UTF-8"));
        assertEquals(plain, request.param("value"));
        // echoed equals plain only if the multi-block value and the URL-escaped characters &, =,
        // ?, % and + all survive encryption and decoding.
        assertEquals(plain, echoed);
    }
}
