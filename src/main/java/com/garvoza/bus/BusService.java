/*
 * Declares the Retrofit endpoints for the bus passenger flow, each returning an RxJava 1
 * Observable of an EmResult2 envelope. They cover the stations list, a paged schedule search, one
 * schedule's detail, order creation, fetching an order and finishing a trip.
 */
package com.garvoza.bus;

import com.evterel.component.result.EmResult2;
import com.garvoza.bus.entity.BanciInfo;
import com.garvoza.bus.entity.BusOrder;
import com.garvoza.bus.entity.BusStation;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface BusService {
    @Headers("type:rsa")
    @GET("api/v1/bus/country/passenger/station/listByRsa")
    Observable<EmResult2<List<BusStation>>> queryStation();

    /**
     * page and size are paging parameters, and day is sent exactly as the caller formats it.
     */
    @GET("api/v1/bus/country/passenger/schedule/query")
    Observable<EmResult2<List<BanciInfo>>> queryTicket(@Query("startStationId") long startStationId,
                                                       @Query("endStationId") long endStationId,
                                                       @Query("page") int page,
                                                       @Query("size") int size,
                                                       @Query("day") String day);

    /**
     * Asks the server to close the HTTP connection after this response instead of keeping it
     * alive.
     */
    @Headers("Connection:close")
    @GET("api/v1/bus/country/passenger/schedule/{id}")
    Observable<EmResult2<BanciInfo>> lineDetail(@Path("id") long id);

    /**
     * Form-encoded POST whose response payload is the new order's id, which the caller uses as the
     * orderId for payment.
     */
    @FormUrlEncoded
    @POST("api/v1/bus/country/passenger/order/save")
    Observable<EmResult2<Long>> createOrder(@Field("startStationId") long startStationId,
                                            @Field("endStationId") long endStationId,
                                            @Field("scheduleId") long scheduleId,
                                            @Field("channelAlias") String channelAlias,
                                            @Field("lineId") long lineId,
                                            @Field("ticketNumber") int ticketNumber,
                                            @Field("passengerPhone") String passengerPhone,
                                            @Field("orderType") String orderType
    );

    /**
     * orderId is a boxed Long; Retrofit leaves a query parameter out of the URL when its value is
     * null.
     */
    @GET("api/v1/bus/country/passenger/order/queryOne")
    Observable<EmResult2<BusOrder>> getBusOrder(@Query("orderId") Long orderId);

    @FormUrlEncoded
    @POST("api/v1/bus/country/passenger/order/finish")
    Observable<EmResult2<Object>> finishTrip(@Field("orderId") Long orderId);
}
