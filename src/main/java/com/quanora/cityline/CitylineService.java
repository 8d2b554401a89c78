/*
 * Declares the Retrofit HTTP API of the city line feature, where each call returns an RxJava
 * Observable of an EmResult2 wrapper around the response data. The station list supplies the
 * station ids that the schedule query needs, together with a day. A schedule id from that query
 * feeds both the single-schedule lookup and order creation, which posts form fields and yields a
 * Long. The two schedule queries also send a type:rsa header. A separate form call creates a
 * taxi_online order from fare, model and service-type fields, and another call looks up a
 * CitylineOrder by its id.
 */
package com.quanora.cityline;

import com.evterel.component.entity.CitylineOrder;
import com.evterel.component.result.EmResult2;
import com.quanora.cityline.entity.LineInfo;
import com.quanora.cityline.entity.Station;
import com.quanora.cityline.entity.WeilanResult;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface CitylineService {

    /**
     * 获取所有站点列表
     */
    @GET("api/v1/bus/city/station/list")
    Observable<EmResult2<List<Station>>> getStationList();

    /**
     * 获取班次信息
     */
    @GET("api/v1/bus/city/schedule/rsa/query")
    @Headers({"type:rsa"})
    Observable<EmResult2<List<LineInfo>>> getBanciInfo(@Query("day") String day, @Query("startStationId") long startStationId, @Query("endStationId") long endStationId);


    /**
     * 查询单个班次信息
     */
    @GET("api/v1/bus/city/schedule/rsa/querySchedule")
    @Headers({"type:rsa"})
    Observable<EmResult2<WeilanResult>>getWeilaninfo(@Query("scheduleId") long scheduleId, @Query("startStationId") long startStationId, @Query("endStationId") long endStationId);

    /**
     * 创建订单
     */
    @POST("api/v1/bus/city/order/save")
    @FormUrlEncoded
    Observable<EmResult2<Long>> createOrder(@Field("bookTime") long bookTime,
                                            @Field("channelAlias") String channelAlias,
                                            @Field("companyId") long companyId,
                                            @Field("companyName") String companyName,
                                            @Field("couponId") Long couponId,
                                            @Field("endStationId") long endStationId,
                                            @Field("orderAddress") String orderAddress,
                                            @Field("orderRemark") String orderRemark,
                                            @Field("passengerId") long passengerId,
                                            @Field("passengerName") String passengerName,
                                            @Field("passengerPhone") String passengerPhone,
                                            @Field("scheduleId") long scheduleId,
                                            @Field("startStationId") long startStationId,
                                            @Field("ticketNumber") int ticketNumber);

    /**
     * 订单状态
     */

    @GET("api/v1/order/querySimpleCityLineOrder")
    Observable<EmResult2<CitylineOrder>> getTaxiOrder(@Query("orderId") Long orderId);

    /**
     * 创建单子
     */
    @FormUrlEncoded
    @POST("api/v1/taxi_online/order/create")
    Observable<EmResult2<Long>> createTaxiOrder(@Field("bookTime") long bookTime,
                                                @Field("budgetFee") double budgetFee,
                                                @Field("businessId") long businessId,
                                                @Field("channelAlias") String channelAlias,
                                                @Field("companyId") long companyId,
                                                @Field("couponId") long couponId,
                                                @Field("modelId") long modelId,
                                                @Field("passengerId") long passengerId,
                                                @Field("passengerName") String passengerName,
                                                @Field("orderAddress") String orderAddress,
                                                @Field("serviceType") String serviceType,
                                                @Field("passengerPhone") String passengerPhone);
}
