/*
 * Declares the personal-center HTTP endpoints as a Retrofit interface. Each method describes one
 * GET, or one form-encoded POST, relative to the base URL given when the interface is created.
 * Each returns an RxJava Observable that emits the parsed response body. The call only runs once a
 * caller subscribes, so the caller chooses the threads and any result filtering, as the recharge
 * screen does with the io and main-thread schedulers. Paged lists share the same page and size
 * query parameters.
 */
package com.evterel.personal;

import com.evterel.component.result.EmResult;
import com.evterel.component.result.EmResult2;
import com.evterel.personal.entity.FeedBackItem;
import com.evterel.personal.entity.InvoiceListResult;
import com.evterel.personal.entity.InvoiceRecordResult;
import com.evterel.personal.entity.MoneyListResult;
import com.evterel.personal.entity.MyMoneyBeanResult;
import com.evterel.personal.entity.MyOrderResult;
import com.evterel.personal.entity.NoticeListResult;
import com.evterel.personal.entity.QiNiuYunTokenResult;
import com.evterel.personal.entity.RechargeConfig;
import com.evterel.personal.entity.RechargeResult;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Describe:
 * 个人中心异步方法
 */
public interface PersenalService {

    /**
     * Sends only page and size; unlike flowingList and getFeedbackList, no passenger id is part of
     * this request.
     */
    @GET("api/v1/order/appList")
    Observable<MyOrderResult> getOrders(@Query("page") Integer page, @Query("size") Integer size);

    /**
     * 当前账户资金
     *
     * @param uid
     * @return
     */
    @GET("api/v1/finance/passenger/account/{passengerId}")
    Observable<MyMoneyBeanResult> finance(@Path("passengerId") Long uid);



    /**
     * 资金流水分页查询
     *
     * @param passengerId
     * @param page
     * @param size
     * @return
     */
    @GET("api/v1/finance/passenger/flowing")
    Observable<MoneyListResult> flowingList(@Query("passengerId") Long passengerId,
                                            @Query("page") Integer page,
                                            @Query("size") Integer size);
    /**
     * 系统消息查询
     * noticesList
     */

    @GET("api/v1/message/notice/passenger/notice")
    Observable<NoticeListResult> noticesList(@Query("page") Integer page,
                                           @Query("size") Integer size);


    /**
     * Uses the same page/size parameters and the same MyOrderResult response type as getOrders, so
     * one parser can read both lists.
     */
    @GET("api/v1/order/cancel")
    Observable<MyOrderResult> getCancelOrders(@Query("page") Integer page,
                                              @Query("size") Integer size);

    /**
     * Takes no arguments; its RechargeConfig carries the preset amounts that the recharge screen
     * shows through showPaySet.
     */
    @GET("api/v1/resources/passenger/recharge/configure")
    Observable<RechargeConfig> rechargeConfigure();


    /**
     * The three fields go into a url-encoded POST body, and fee is written from the double as is,
     * so 100 is sent as 100.0. The recharge screen passes either CHANNEL_APP_WECHAT or
     * CHANNEL_APP_ALI as channel and picks the payment SDK from the same string.
     */
    @FormUrlEncoded
    @POST("api/v1/resources/passenger/recharge")
    Observable<RechargeResult> recharge(@Field("channel") String channel,
                                        @Field("fee") double fee,
                                        @Field("passengerId") long passengerId);

    /**
     * serviceType is sent alongside the usual page and size query parameters.
     */
    @GET("api/v1/order/invoice_orders")
    Observable<InvoiceListResult> invoiceOrders(@Query("serviceType") String serviceType,
                                                @Query("page") Integer page,
                                                @Query("size") Integer size);


    /**
     * orderIds is a single form field, so the caller must pack several order ids into one string.
     * Several Java parameters map to differently named form keys: realName to passengerRealName,
     * idCard to passengerCardNo, phone to buyerPhone, and so on. Retrofit leaves a null string
     * argument out of the body.
     */
    @FormUrlEncoded
    @POST("api/v1/finance/order/invoice")
    Observable<EmResult2<Object>> invoiceSave(@Field("invoiceRise") String invoiceRise,
                                    @Field("email") String email,
                                    @Field("invoiceType") int invoiceType,
                                    @Field("dutyParagraph") String dutyParagraph,
                                    @Field("orderIds") String orderIds,
                                    @Field("remark") String remark,
                                    @Field("passengerId") long passengerId,
                                    @Field("passengerRealName") String realName,
                                    @Field("passengerCardNo") String idCard,
                                    @Field("buyerPhone") String phone,
                                    @Field("buyerAddress") String address,
                                    @Field("buyerBankAccount") String bankAccount,
                                    @Field("buyerBankName") String bankName);

    /**
     * 发票记录列表
     */
    @GET("api/v1/finance/order/invoice/passenger")
    Observable<InvoiceRecordResult> invoiceRecord(@Query("page") Integer page,
                                                  @Query("size") Integer size);

    /**
     * 获取七牛云token
     * @return
     */
    @GET("api/v1/system/qny_token")
    Observable<QiNiuYunTokenResult> getQiNiuYunToken();

    /**
     * Parameterless GET whose response is read only as the generic EmResult, with no typed
     * payload.
     */
    @GET("api/v1/resources/passenger/cancellation")
   Observable<EmResult> goLogOut();

    /**
     * 获取建议与投诉列表
     * @param passengerId 乘客id
     * @param page        分页
     * @param size        分页大小
     */
    @GET("api/v1/order/feedback/appList")
    Observable<EmResult2<List<FeedBackItem>>> getFeedbackList(@Query("passengerId") long passengerId,
                                                              @Query("page") int page,
                                                              @Query("size") int size);

    /**
     * 订单投诉详情
     * @param id 投诉订单ID
     */
    @GET("api/v1/order/feedback/appDetail")
    Observable<EmResult2<FeedBackItem>> getFeedbackDetail(@Query("id") long id);


    /**
     * 实名认证：姓名、身份证号及身份证正反面照片地址
     */
    @FormUrlEncoded
    @POST("api/v1/resources/passenger/real_name")
    Observable<EmResult> registration(@Field("passengerId") long passengerId,
                                      @Field("idCard") String idCard,
                                      @Field("realName") String realName,
                                      @Field("idCardFace") String idCardFaceUrl,
                                      @Field("idCardBack") String idCardBackUrl);

    /**
     * 实名认证状态
     */
    @GET("api/v1/resources/passenger/real_name")
    Observable<EmResult> realNameStatus();

}
