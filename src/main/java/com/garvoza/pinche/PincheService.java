/*
 * Retrofit interface for the carpool passenger HTTP endpoints: creating and reading an order,
 * loading stations, Weilan data and Banci schedules, querying the maximum ticket count, and
 * reading a driver's location and info. Each method returns an RxJava 1 Observable that wraps an
 * EmResult2 payload, so no request is sent until the caller subscribes.
 */
package com.garvoza.pinche;

import com.evterel.common.entity.DriverInfo;
import com.evterel.common.entity.DriverLoc;
import com.evterel.common.entity.Station;
import com.evterel.component.entity.PincheOrder;
import com.evterel.component.result.EmResult2;
import com.garvoza.pinche.entity.BanciResult;
import com.garvoza.pinche.entity.WeilanResult;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface PincheService {

    /**
     * The fields go in a form-urlencoded POST body and the response payload is one Long. couponId
     * is a boxed Long, so passing null makes Retrofit leave that field out of the body.
     */
    @FormUrlEncoded
    @POST("api/v1/carpool/passenger/order")
    Observable<EmResult2<Long>> createOrder(@Field("timeSlotId") long timeSlotId,
                                            @Field("startStationId") long startStationId,
                                            @Field("endStationId") long endStationId,
                                            @Field("ticketNumber") long ticketNumber,
                                            @Field("passengerPhone") String passengerPhone,
                                            @Field("companyId") long companyId,
                                            @Field("orderAddress") String orderAddress,
                                            @Field("orderRemark") String orderRemark,
                                            @Field("couponId") Long couponId,
                                            @Field("channelAlias") String channelAlias);


    /**
     * Plain GET with no extra header, unlike the station and schedule queries below.
     */
    @GET("api/v1/carpool/passenger/order/queryOne")
    Observable<EmResult2<PincheOrder>> getOrderInfo(@Query("orderId") long orderId);

    /**
     * Adds a literal type header with the value rsa to the request. startStationId is a boxed
     * Long, and Retrofit leaves a null query value out of the URL.
     */
    @Headers("type:rsa")
    @GET("api/v1/carpool/passenger/station/rsa/queryByCityCode")
    Observable<EmResult2<List<WeilanResult>>> getWeilanInfo(@Query("cityCode") String cityCode,
                                                            @Query("startStationId") Long startStationId);

    @Headers("type:rsa")
    @GET("api/v1/carpool/passenger/station/rsaList")
    Observable<EmResult2<List<Station>>> getStations();

    /**
     * day is sent as given; BanciInfoActivity gives its fragments day arguments in yyyy-MM-dd
     * form.
     */
    @Headers("type:rsa")
    @GET("api/v1/carpool/passenger/schedule/queryScheduleByRsa")
    Observable<EmResult2<List<BanciResult>>> getBanciInfo(@Query("startStationId") long startStationId,
                                                          @Query("endStationId") long endStationId,
                                                          @Query("day") String day);

    /**
     * The path starts with a slash, so Retrofit resolves it from the host root instead of adding
     * it to the path of the base URL, unlike the other endpoints.
     */
    @GET("/api/v1/carpool/order/queryMaxTicketNumber")
    Observable<EmResult2<Integer>> qureyMaxTicket(@Query("lineId") long lineId,
                                                  @Query("timeSlotId") long timeSlotId);

    /**
     * serviceType is passed through as a free-form string, and every parameter is required.
     */
    @GET("api/v1/carpool/passenger/driver/location")
    Observable<EmResult2<DriverLoc>> getDriverLoc(@Query("driverId") long driverId,
                                                  @Query("serviceType") String serviceType,
                                                  @Query("companyId") long companyId);

    @GET("api/v1/carpool/passenger/driver/info")
    Observable<EmResult2<DriverInfo>> queryDriver(@Query("driverId") long driverId);
}
