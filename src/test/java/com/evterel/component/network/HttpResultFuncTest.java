/*
 * Shows how the HttpResultFunc variants turn a non-success reply from the backend into ErrCode
 * codes at MySubscriber listeners. Four calls are fired, and the recording helper appends each
 * outcome to the outcomes list, whose order must match the order of the calls. A listener without
 * an error callback is then checked to leave the message to a toast. Last, the test checks that a
 * request without the rsa header still had its form values encrypted.
 */
package com.evterel.component.network;

import com.evterel.component.ApiService;
import com.evterel.component.Config;
import com.evterel.component.entity.EvaInfo;
import com.evterel.component.result.EmResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;
import backend.Request;
import backend.State;
import testsupport.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HttpResultFuncTest {

    @After
    public void closeScreens() {
        TestHost.closeScreens();
    }

    /**
     * Filled by the listeners from recording: one error code per failed call and 1 per result.
     */
    private final List<Integer> outcomes = new ArrayList<>();

    @Test
    public void nonSuccessCodesReachListenersAsTheirErrorCodes() throws Exception {
        Backend backend = TestHost.start();
        State.Passenger me = TestHost.login("13800000041");
        State.Passenger other = backend.state().login("13800000042", Config.APP_KEY);
        long othersOrder = backend.state().newOrder(other.id, "special", 30).id;
        long myOrder = backend.state().newOrder(me.id, "special", 30).id;
        ApiService api = ApiManager.getInstance().createApi(Config.HOST, ApiService.class);

        // An area the backend has no business in answers UNOPENED_BUSINESS_ERR. HttpResultFunc is
        // used as a filter, and the listener receives only the code.
        api.cityCount("0999", "无业务市", "999999", "无业务区", 1, 30.1, 120.1)
                .filter(new HttpResultFunc<EmResult>()).subscribe(this.<EmResult>recording());
        // Order 999999 does not exist, which gives ORDER_IS_NULL_ERR through map with
        // HttpResultFunc2.
        api.queryOrderEvas(999999, 5).map(new HttpResultFunc2<List<EvaInfo>>())
                .subscribe(this.<List<EvaInfo>>recording());
        // Rating another passenger's order fails with QUERY_VALIDATE_ERR. Rating one's own order
        // on the next line succeeds and records 1.
        api.evaOrder(othersOrder, "准时", 5, "").filter(new HttpResultFunc3<Object>()).subscribe(recording());
        api.evaOrder(myOrder, "准时", 5, "").filter(new HttpResultFunc3<Object>()).subscribe(recording());
        assertEquals(Arrays.asList(ErrCode.UNOPENED_BUSINESS_ERR.getCode(), ErrCode.ORDER_IS_NULL_ERR.getCode(),
                ErrCode.QUERY_VALIDATE_ERR.getCode(), 1), outcomes);

        // a listener without error handling leaves the server's message to a toast
        api.queryOrderEvas(999999, 5).map(new HttpResultFunc2<List<EvaInfo>>())
                .subscribe(new MySubscriber<>(RuntimeEnvironment.getApplication(), false, false,
                        (NoErrSubscriberListener<List<EvaInfo>>) evas -> fail("error passed as result")));
        // NoErrSubscriberListener has only a result callback, so the ORDER_IS_NULL_ERR message
        // appears as the latest toast. The fail lambda catches an error wrongly passed on as a
        // result.
        assertEquals(ErrCode.ORDER_IS_NULL_ERR.getMsg(), ShadowToast.getTextOfLatestToast());

        // without the rsa header the form values went EncApi-encrypted under their clear names
        Request count = backend.lastRequest("api/v1/resources/city/count");
        assertNull(count.header("type"));
        // The raw city value differs from the clear name after URL decoding, yet param reads the
        // name back.
        assertNotEquals("无业务市", URLDecoder.decode(count.rawParams.get("city"), "UTF-8"));
        assertEquals("无业务市", count.param("city"));
    }

    /** A subscriber whose listener notes the error code it gets, or 1 for a result. */
    private <T> MySubscriber<T> recording() {
        // Both flags are false here as in every subscriber of this test. The listener writes into
        // outcomes, which the assertion reads.
        return new MySubscriber<>(RuntimeEnvironment.getApplication(), false, false, new HaveErrSubscriberListener<T>() {
            @Override
            public void onNext(T t) {
                outcomes.add(1);
            }

            @Override
            public void onError(int code) {
                outcomes.add(code);
            }
        });
    }
}
