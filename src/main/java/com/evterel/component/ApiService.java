/*
 * Declares, for Retrofit, four HTTP endpoints on relative paths that resolve against the base URL
 * of whatever Retrofit instance builds the implementation, and each returns an RxJava Observable
 * of a wrapped response. The two POST methods are form-encoded, so each @Field argument becomes
 * one name=value pair of the request body. One POST sends codes, names, company id and coordinates
 * for a city and district, and the other sends a passenger's score, tags and text for an order.
 * The two GET methods read common addresses filtered by type and the ratings of one order, whose
 * id is placed into the URL path.
 */
package com.evterel.component;

import com.evterel.component.entity.CommLoc;
import com.evterel.component.entity.EvaInfo;
import com.evterel.component.result.EmResult;
import com.evterel.component.result.EmResult2;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * The nullable Integer grade on queryOrderEvas lets callers pass null, in which case Retrofit
 * leaves the grade query parameter out of the URL, while the other arguments are primitives or
 * strings sent as given.
 */
public interface ApiService {

    /**
     * cityCount
     *
     * @param citycode  城市code
     * @param city      城市名称
     * @param adcode    区域code
     * @param district  区域名称
     * @param companyId 公司id
     * @return result
     */
    @POST("api/v1/resources/city/count")
    @FormUrlEncoded
    Observable<EmResult> cityCount(@Field("citycode") String citycode,
                                   @Field("city") String city,
                                   @Field("adcode") String adcode,
                                   @Field("district") String district,
                                   @Field("companyId") long companyId,
                                   @Field("latitude") double lat,
                                   @Field("longitude") double lon);


    /**
     * 常用地址
     *
     * @param type 类型
     * @return 列表
     */
    @GET("api/v1/resources/passenger/address")
    Observable<EmResult2<List<CommLoc>>> getCommUseLoc(@Query("type") int type);

    /**
     * 订单评价
     *
     * @param orderId  订单id
     * @param rateSign 标签
     * @param score    得分
     * @param memo     内容
     * @return result
     */
    @FormUrlEncoded
    @POST("api/v1/order/rate/passenger_rate")
    Observable<EmResult2<Object>> evaOrder(@Field("orderId") long orderId,
                                           @Field("rateSign") String rateSign,
                                           @Field("score") double score,
                                           @Field("memo") String memo);

    /**
     * 查询订单评价
     */
    @GET("api/v1/system/article/evaluate/byOrderId/{orderId}")
    Observable<EmResult2<List<EvaInfo>>> queryOrderEvas(@Path("orderId") long orderId,
                                                         @Query("grade") Integer grade);
}
