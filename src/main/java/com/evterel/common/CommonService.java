package com.evterel.common;

import com.evterel.common.entity.AirLine;
import com.evterel.common.entity.CancelReason;
import com.evterel.common.entity.CouonListBean;
import com.evterel.common.entity.HomeInfo;
import com.evterel.common.entity.NearDriver;
import com.evterel.common.entity.NewToken;
import com.evterel.common.entity.NoticeNumberResult;
import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.common.entity.PayType;
import com.evterel.common.entity.RefundDetail;
import com.evterel.common.entity.RegionAreaItem;
import com.evterel.common.entity.RegionItem;
import com.evterel.common.entity.ScanPojo;
import com.evterel.common.entity.AdvInfo;
import com.evterel.component.entity.CompanyInfo;
import com.evterel.component.entity.Consumer;
import com.evterel.component.entity.MqttConfig;
import com.evterel.component.entity.MqttResult;
import com.evterel.component.entity.QuanoraBaseOrder;
import com.evterel.component.entity.RecordResource;
import com.evterel.component.result.EmResult;
import com.evterel.component.result.EmResult2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.projcet.hf.securitycenter.entity.ShareUrl;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

/**
 * Endpoints shared by all modules: start, login, home, region, orders and payment.
 */
public interface CommonService {

    /**
     * Company serving a location.
     */
    @GET("api/v1/resources/company/byLocation")
    Observable<EmResult2<CompanyInfo>> getCompany(@Query("latitude") double lat,
                                                  @Query("longitude") double lng,
                                                  @Query("adCode") String adCode,
                                                  @Query("cityCode") String cityCode);

    /**
     * Home mode of the app (tiles or tabs).
     */
    @GET("api/v1/system/config/passenger/modeType")
    Observable<EmResult2<Integer>> getModeType();

    /**
     * Enabled payment channels.
     */
    @GET("api/v1/finance/passenger/payType")
    Observable<EmResult2<PayType>> getPayType();

    /**
     * Passenger profile.
     */
    @GET("api/v1/resources/passenger/info/{passengerId}")
    Observable<EmResult2<PassengerInfoResult>> getPassengerInfo(@Path("passengerId") long passengerId);

    /**
     * Trades the token for one bound to the given company.
     */
    @FormUrlEncoded
    @POST("api/v1/resources/passenger/refreshToken")
    Observable<EmResult2<NewToken>> refreshToken(@Field("token") String token,
                                                 @Field("companyId") long companyId);

    /**
     * Number of answered feedbacks not yet read.
     */
    @GET("api/v1/order/feedback/count")
    Observable<EmResult2<Integer>> getFeedbackCount(@Query("passengerId") long passengerId);

    /**
     * Number of unread notices.
     */
    @GET("api/v1/message/notice/passenger/unread")
    Observable<NoticeNumberResult> unreadMsgNum();

    /**
     * MQTT broker settings.
     */
    @GET("api/v1/system/mqtt/config")
    Observable<EmResult2<MqttConfig>> getConfig();

    /**
     * Subscriptions of this client, from the broker's connections API (absolute URL:
     * connectionsUrl + clientId).
     */
    @GET
    Observable<EmResult2<List<MqttResult>>> getCurrentTopic(@Url String url);

    /**
     * 1 when the passenger must give name and sex before ride hailing.
     */
    @GET("api/v1/system/config/passenger/sex")
    Observable<EmResult2<Integer>> getSexInfo();

    /**
     * Banner and popup ads.
     */
    @GET("api/v1/resources/passenger/advertisement")
    Observable<EmResult2<List<AdvInfo>>> getAdvInfo();

    /**
     * Coupons granted since the last call.
     */
    @GET("api/v1/resources/passenger/coupon/new")
    Observable<EmResult2<List<RecordResource>>> getNewCoupons();

    /**
     * Businesses open in the current area.
     */
    @GET("api/v1/resources/passenger/business")
    Observable<EmResult2<List<HomeInfo>>> getHomeInfo();

    /**
     * Records a share; the answer is the reward it earned (id 0 when none).
     */
    @FormUrlEncoded
    @POST("api/v1/resources/passenger/invite")
    Observable<EmResult2<RecordResource>> inviteSave(@Field("type") int type,
                                                     @Field("phone") String phone,
                                                     @Field("passengerId") long passengerId,
                                                     @Field("name") String name);

    /**
     * Whether the account is logged in on another device.
     */
    @GET("api/v1/resources/passenger/isLogin")
    Observable<EmResult2<Boolean>> getIsLogin(@Query("type") int type,
                                              @Query("phone") String phone);

    /**
     * Logs in with the SMS code.
     */
    @FormUrlEncoded
    @POST("api/v1/resources/passenger/login")
    Observable<EmResult2<Consumer>> login(@Field("channel") String channel,
                                          @Field("phone") String phone,
                                          @Field("smsCode") String code,
                                          @Field("randomStr") String randomStr,
                                          @Field("aesKey") String aesKey,
                                          @Field("mac") String mac,
                                          @Field("imei") String imei,
                                          @Field("imsi") String imsi,
                                          @Field("longitude") double longitude,
                                          @Field("latitude") double latitude,
                                          @Field("model") String model,
                                          @Field("city") String city);

    /**
     * Sends an SMS code once the captcha of randomStr is answered.
     */
    @FormUrlEncoded
    @POST("api/v1/system/sms/send")
    Observable<EmResult2<Object>> sendSms(@Field("captchaCode") String captchaCode,
                                          @Field("phone") String phone,
                                          @Field("randomStr") String randomStr,
                                          @Field("smsType") String smsType,
                                          @Field("userType") String userType);

    /**
     * Reasons offered for cancelling an order.
     */
    @GET("api/v1/order/passenger/cancelReason")
    Observable<EmResult2<List<CancelReason>>> cancelReason(@Query("orderId") long orderId,
                                                           @Query("type") int type);

    /**
     * Cancels an order.
     */
    @FormUrlEncoded
    @POST("api/v1/order/passenger/cancel")
    Observable<EmResult2<Object>> cancelOrder(@Field("orderId") long orderId,
                                              @Field("reason") String reason);

    /**
     * Feedback on an order.
     */
    @FormUrlEncoded
    @POST("api/v1/order/feedback/save")
    Observable<EmResult> submitData(@Field("orderId") long orderId,
                                    @Field("content") String content);

    /**
     * Pays an order; for WeChat and Alipay the data carries what the pay app needs.
     */
    @FormUrlEncoded
    @POST("api/v1/finance/passenger/order/pay")
    Observable<EmResult2<Object>> payOrder(@Field("channel") String channel,
                                           @Field("orderId") long orderId,
                                           @Field("couponId") String couponId);

    /**
     * Fee detail of a carpool order.
     */
    @GET("api/v1/carpool/passenger/order/refundDetail")
    Observable<RefundDetail> getPincheRefundDetail(@Query("orderId") long orderId);

    /**
     * Fee detail of a bus order.
     */
    @GET("api/v1/bus/country/passenger/order/refundDetail")
    Observable<RefundDetail> getBancheRefundDetail(@Query("orderId") long orderId);

    /**
     * Cities with service areas.
     */
    @GET("api/v1/resources/company/region")
    Observable<EmResult2<List<RegionItem>>> getRegionList();

    /**
     * Areas the passenger used recently.
     */
    @GET("api/v1/resources/passenger/commonArea")
    Observable<EmResult2<ArrayList<RegionAreaItem>>> getCommonList(@Query("passengerId") long passengerId);

    /**
     * What the driver of a scanned code is running now.
     */
    @GET("api/v1/bus/country/passenger/scan/queryByDriver")
    Observable<ScanPojo> buyTicketByScan(@Query("driverId") long driverId);

    /**
     * Records when a driver's code was scanned.
     */
    @FormUrlEncoded
    @POST("api/v1/bus/country/passenger/scan/codeTime")
    Observable<EmResult> updateDriverCodeTime(@Field("driverId") long driverId);

    /**
     * Link shared by the invite dialog.
     */
    @GET("api/v1/resources/passenger/shareUrl")
    Observable<EmResult2<ShareUrl>> getUrl();

    /**
     * Updates the profile (version, id, name, sex).
     */
    @FormUrlEncoded
    @POST("api/v1/resources/passenger/update")
    Observable<EmResult2<Object>> updateInfo(@FieldMap Map<String, String> fields);

    /**
     * Removes an order from the list.
     */
    @FormUrlEncoded
    @POST("api/v1/order/passenger/delete")
    Observable<EmResult> deleteOrder(@Field("id") long id);

    /**
     * Idle drivers around a point.
     */
    @GET("api/v1/resources/driver/nearby")
    Observable<EmResult2<List<NearDriver>>> getNearDriver(@Query("latitude") double lat,
                                                          @Query("longitude") double lng,
                                                          @Query("distance") double range,
                                                          @Query("serviceType") String serviceType,
                                                          @Query("size") int size);

    /**
     * Coupons of the passenger usable for a service.
     */
    @GET("api/v1/resources/passenger/coupon/list")
    Observable<EmResult2<List<CouonListBean>>> couponList(@Query("passengerId") long passengerId,
                                                          @Query("page") int page,
                                                          @Query("size") int size,
                                                          @Query("serviceType") String serviceType);

    /**
     * Orders of the passenger still running for a service.
     */
    @GET("api/v1/order/passenger/running")
    Observable<EmResult2<List<QuanoraBaseOrder>>> getRunningOrders(@Query("serviceType") String serviceType);

    /**
     * Airport lines.
     */
    @GET("api/v1/carpool/passenger/line/airport")
    Observable<EmResult2<List<AirLine>>> getAirLines();
}
