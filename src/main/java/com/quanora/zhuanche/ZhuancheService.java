package com.quanora.zhuanche;

import com.evterel.common.entity.DriverInfo;
import com.evterel.common.entity.DriverLoc;
import com.evterel.component.entity.RecordResource;
import com.evterel.component.entity.ZhuancheOrder;
import com.evterel.component.result.EmResult2;
import com.quanora.zhuanche.entity.BudgetBean;
import com.quanora.zhuanche.entity.BusinessResult;
import com.quanora.zhuanche.entity.ZhuancheConfig;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Retrofit endpoint set of the special-car (网约车) orders. Every call returns an rx Observable
 * wrapped in EmResult2.
 */
public interface ZhuancheService {

    /**
     * 乘客端配置(附近司机搜索距离)
     */
    @GET("api/v1/taxi_online/passenger/config")
    Observable<EmResult2<ZhuancheConfig>> getRangeConfig();

    /**
     * 完成订单后领取奖励, id 0 when there is none
     */
    @FormUrlEncoded
    @POST("api/v1/resources/passenger/paySave")
    Observable<EmResult2<RecordResource>> paySave(@Field("type") int type,
                                                  @Field("phone") String passengerPhone,
                                                  @Field("passengerId") long id,
                                                  @Field("name") String passengerName);

    /**
     * 乘客端提示语
     */
    @GET("api/v1/taxi_online/passenger/status")
    Observable<EmResult2<String>> queryStatus();

    /**
     * 取消订单
     */
    @FormUrlEncoded
    @POST("api/v1/taxi_online/order/cancel")
    Observable<EmResult2<Object>> cancelOrder(@Field("orderId") long orderId);

    /**
     * 创建订单, answers the new order's id
     */
    @FormUrlEncoded
    @POST("api/v1/taxi_online/order/create")
    Observable<EmResult2<Long>> createOrder(@Field("bookTime") long bookTime,
                                            @Field("budgetFee") double budgetFee,
                                            @Field("businessId") long businessId,
                                            @Field("channelAlias") String channelAlias,
                                            @Field("companyId") long companyId,
                                            @Field("couponId") long couponId,
                                            @Field("couponFee") double couponFee,
                                            @Field("modelId") long modelId,
                                            @Field("passengerId") long passengerId,
                                            @Field("passengerName") String passengerName,
                                            @Field("orderAddress") String orderAddress,
                                            @Field("serviceType") String serviceType,
                                            @Field("passengerPhone") String passengerPhone,
                                            @Field("prepayment") boolean prepayment,
                                            @Field("time") int time,
                                            @Field("distance") double distance);

    /**
     * 预估价格: distance in km, time in minutes, couponId 0 for none
     */
    @GET("api/v1/taxi_online/order/budget")
    Observable<EmResult2<BudgetBean>> queryPrice(@Query("businessId") Long businessId,
                                                 @Query("companyId") Long companyId,
                                                 @Query("distance") Double distance,
                                                 @Query("modelId") Long modelId,
                                                 @Query("time") Long time,
                                                 @Query("couponId") long couponId);

    /**
     * 订单详情
     */
    @GET("api/v1/taxi_online/order/query")
    Observable<EmResult2<ZhuancheOrder>> getTaxiOrder(@Query("orderId") long orderId);

    /**
     * 司机信息
     */
    @GET("api/v1/taxi_online/driver/info")
    Observable<EmResult2<DriverInfo>> queryDriver(@Query("driverId") long driverId);

    /**
     * 司机位置
     */
    @GET("api/v1/taxi_online/driver/location")
    Observable<EmResult2<DriverLoc>> getDriverLoc(@Query("driverId") long driverId,
                                                  @Query("serviceType") String serviceType,
                                                  @Query("companyId") long companyId);

    /**
     * 公司开通的专车业务及车型
     */
    @GET("api/v1/taxi_online/passenger/business")
    Observable<EmResult2<BusinessResult>> queryZcBusiness(@Query("companyId") long companyId);

    /**
     * 支付订单: payType "PRE_PAY_MENT" for a prepayment, "" for the fare; for WeChat and Alipay the
     * data carries what the pay app needs
     */
    @FormUrlEncoded
    @POST("api/v1/taxi_online/order/pay")
    Observable<EmResult2<Object>> payOrder(@Field("orderId") long orderId,
                                           @Field("channel") String channel,
                                           @Field("payType") String payType);
}
