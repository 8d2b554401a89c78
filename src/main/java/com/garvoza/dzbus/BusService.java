/*
 * Declares the passenger bus HTTP API as a Retrofit interface whose calls return RxJava
 * Observables. It covers order creation and lookup, city and line queries, schedules, stations,
 * favourite lines and driver data. Each call runs only once its Observable is subscribed. Methods
 * annotated with the type:rsa header send that header on the request. Most responses are wrapped
 * in EmResult2, while the schedule list queries getBanciInfo and getBanciInfoByScan return their
 * own bean types directly.
 */
package com.garvoza.dzbus;

import com.evterel.common.StationBean;
import com.evterel.common.entity.DriverInfo;
import com.evterel.common.entity.DriverLoc;
import com.evterel.common.entity.Station;
import com.evterel.component.entity.BusOrder;
import com.evterel.component.result.EmResult2;
import com.garvoza.dzbus.entity.AirportLineBean;
import com.garvoza.dzbus.entity.Busline;
import com.garvoza.dzbus.entity.LineDetailBean;
import com.garvoza.dzbus.entity.QueryBusBean;
import com.garvoza.dzbus.entity.QueryBusListBean;

import java.util.ArrayList;
import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface BusService {
    /**
     * 创建订单
     */
    @FormUrlEncoded
    @POST("api/v1/bus/country/passenger/order/save")
    Observable<EmResult2<Long>> createOrder(
            @Field("startStationId") long startStationId,
            @Field("endStationId") long endStationId,
            @Field("scheduleId") long scheduleId,
            @Field("channelAlias") String channelAlias,
            @Field("lineId") long lineId,
            @Field("ticketNumber") int ticketNumber,
            @Field("passengerPhone") String passengerPhone,
            @Field("orderRemark") String orderRemark,
            @Field("orderType") String orderType);

    /**
     * 获取热门接口
     */
    @Headers("type:rsa")
    @GET("api/v1/bus/country/passenger/line/queryLineByRsa")
    Observable<EmResult2<List<AirportLineBean>>> getHotLines();

    /**
     * 获取城市
     */
    @GET("api/v1/bus/country/passenger/schedule/queryCity")
    Observable<EmResult2<List<Station>>> getStartStations();

    /**
     * 获取到达城市
     */
    @GET("api/v1/bus/country/passenger/schedule/queryEndCity")
    Observable<EmResult2<List<Station>>> getEndStations(
            @Query("startCityCode") String startCityCode);

    /**
     * 线路列表查询
     */
    @Headers("type:rsa")
    @GET("api/v1/bus/country/passenger/schedule/rsa/queryList")
    Observable<QueryBusBean> getBanciInfo(
            @Query("startStationId") long startStationId,
            @Query("endStationId") long endStationId,
            @Query("day") String day,
            @Query("sequence") int sequence,
            @Query("page") Integer page,
            @Query("size") Integer size);


    /**
     * Looks up lines between a start and end city code for one day. The order of the GET and
     * Headers annotations does not matter. All three query values go into the URL, and a null
     * String is omitted.
     */
    @GET("api/v1/bus/country/passenger/schedule/rsa/queryByCityCode")
    @Headers("type:rsa")
    Observable<EmResult2<List<Busline>>> getBusLine(@Query("startCityCode") String startCityCode,
                                                    @Query("endCityCode") String endCityCode,
                                                    @Query("day") String day);


    /**
     * 扫码之后获取线路列表
     */
    @Headers("type:rsa")
    @GET("api/v1/bus/country/passenger/schedule/rsa/queryTicket")
    Observable<QueryBusListBean> getBanciInfoByScan(
            @Query("startStationId") long startStationId,
            @Query("endStationId") long endStationId,
            @Query("lineId") long current_line_id);

    /**
     * 获取排班详情
     */
    @Headers("type:rsa")
    @GET("api/v1/bus/country/passenger/schedule/queryScheduleByRsa/{id}")
    Observable<EmResult2<LineDetailBean>> getScheduleDetail(@Path("id") String id);

    /**
     * 通过线路id获取站点列表
     */
    @Headers("type:rsa")
    @GET("api/v1/bus/country/passenger/station/rsa/queryByLineId")
    Observable<EmResult2<ArrayList<StationBean>>> getLineDetailByLineId(@Query("lineId") long line_id);

    /**
     * 获取单个订单详情
     */
    @GET("api/v1/bus/country/passenger/order/queryOne")
    Observable<EmResult2<BusOrder>> getBusOrder(@Query("orderId") Long orderId);

    /**
     * 获取线路详情
     */
    @GET("api/v1/bus/country/passenger/line/{id}")
    Observable<EmResult2<LineDetailBean>> getLineDetail(@Path("id") String id);


    /**
     * 收藏线路
     */
    @FormUrlEncoded
    @PUT("api/v1/bus/country/passenger/line_collect/update")
    Observable<EmResult2<List<AirportLineBean>>> collectUpdate(@Field("lineCollectId") Long id);

    /**
     * 获取收藏线路
     */
    @GET("api/v1/bus/country/passenger/line_collect/list")
    Observable<EmResult2<List<AirportLineBean>>> getCollectLines();

    /**
     * 司机位置
     */
    @GET("api/v1/bus/country/passenger/driver/location")
    Observable<EmResult2<DriverLoc>> getDriverLoc(@Query("driverId") long driverId,
                                                  @Query("serviceType") String serviceType,
                                                  @Query("companyId") long companyId);

    /**
     * 司机信息
     */
    @GET("api/v1/bus/country/passenger/driver/info")
    Observable<EmResult2<DriverInfo>> queryDriver(@Query("driverId") long driverId);
}
