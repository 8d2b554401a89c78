/*
 * Loads home data through CommonService on the io scheduler, delivers the results on the main
 * thread to HomeView, and caches some of them in XApp preferences; most subscriptions are added to
 * the view's RxManager. The MQTT path starts with getMqttConfig, which retries every 5 s until the
 * config has a URL and client id, stores it in Config and connects. checkTopic then polls every 30
 * s until the topic list comes back empty, at which point resetMqtt rebuilds the whole chain.
 * Popup adverts and coupon rewards share dialogList, a queue that findDialogToShow shows one
 * dialog at a time and removeCurrentDialog advances.
 */
package com.evterel.common.mvp.home;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.text.TextUtils;

import com.evterel.common.CommonService;
import com.evterel.common.entity.AdvInfo;
import com.evterel.common.entity.HomeInfo;
import com.evterel.common.entity.NewToken;
import com.evterel.common.entity.NoticeNumberResult;
import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.common.entity.PayType;
import com.evterel.common.widget.HomeDialog;
import com.evterel.common.widget.RewardDialog;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.entity.MqttConfig;
import com.evterel.component.entity.MqttResult;
import com.evterel.component.entity.RecordResource;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.push.MqttManager;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.Log;
import com.evterel.component.widget.CommonDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Presenter
 */

public class HomePresenter {

    private Context context;
    private HomeView view;
    /**
     * The last popup advert dialog built by createDialog, exposed through getHomeDialog.
     */
    private HomeDialog homeDialog;
    /**
     * Set once the popup advert dialog has been queued, so later advert loads in this presenter
     * only update the banner.
     */
    private boolean isFirst;
    /**
     * The id shared by popup advert dialogs. It is generated on first use, and 0 means not yet
     * assigned.
     */
    private long advId;
    /**
     * Pending dialogs in arrival order. The head is the one shown, and a dialog leaves the list
     * only through removeCurrentDialog.
     */
    private List<CommonDialog> dialogList;
    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * The id of the dialog most recently shown by findDialogToShow. removeCurrentDialog removes
     * the entries with this id.
     */
    private long currentShowId;
    /**
     * -1 means the sex configuration has not been received yet. getSexConfig replaces it with the
     * server value.
     */
    private int currentStatus = -1;
    /**
     * Becomes true after the first successful token refresh, after which refreshToken does
     * nothing.
     */
    private boolean isFirstLoadToken;

    public HomePresenter(Context context, HomeView view, DialogInterface.OnDismissListener onDismissListener) {
        this.context = context;
        this.view = view;
        this.onDismissListener = onDismissListener;
        dialogList = new ArrayList<>();
    }

    public void getPayType() {
        Observable<PayType> observable = ApiManager.getInstance().createApi(Config.HOST,
                CommonService.class)
                .getPayType()
                .map(new HttpResultFunc2<PayType>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
        view.getRxManager().add(observable.subscribe(new MySubscriber<PayType>(context, false, false, payType -> {

            // Stores the three payment switches as preference booleans in a single apply.
            XApp.getEditor()
                    .putBoolean("SP_PAY_ZFB", payType.aliPay)
                    .putBoolean("SP_PAY_WX", payType.weChat)
                    .putBoolean("SP_PAY_BALANCE", payType.balance)
                    .apply();
        })));
    }

    public void getUserInfo() {

        view.getRxManager().add(ApiManager.getInstance()
                .createApi(Config.HOST, CommonService.class)
                .getPassengerInfo(EmUtil.getPasId())
                .map(new HttpResultFunc2<PassengerInfoResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<>(context, false, false, userResult -> {
                    // The profile is cached as JSON under "userInfo" before the view is updated.
                    XApp.getEditor().putString("userInfo", new Gson().toJson(userResult)).apply();
                    view.setInfo(userResult);
                })));

    }

    public void refreshToken() {
        // After one success no further refresh is sent. A failed call leaves the flag false, so
        // the next call tries again.
        if (isFirstLoadToken) {
            return;
        }

        // Sends the stored token with the company id. The new token then replaces it under the
        // same key.
        view.getRxManager().add(ApiManager.getInstance()
                .createApi(Config.HOST, CommonService.class)
                .refreshToken(XApp.getMyPreferences().getString("sp_token", ""),
                        EmUtil.getCompanyId())
                .map(new HttpResultFunc2<NewToken>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<NewToken>(context, false, false, new NoErrSubscriberListener<NewToken>() {
                    @Override
                    public void onNext(NewToken token) {
                        XApp.getEditor().putString("sp_token", token.token).apply();
                        isFirstLoadToken = true;
                    }
                })));
    }

    public void getFeedbackCount() {
        view.getRxManager().add(ApiManager.getInstance()
                .createApi(Config.HOST, CommonService.class)
                .getFeedbackCount(EmUtil.getPasId())
                .map(new HttpResultFunc2<Integer>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber(context, false, false, new NoErrSubscriberListener<Integer>() {
                    @Override
                    public void onNext(Integer integer) {
                        view.showFeedBack(integer);
                    }
                })));
    }

    public void unreadMsgNum() {
        // Unlike the other calls, this response is not unwrapped by HttpResultFunc2, so the count
        // is read from its data field.
        view.getRxManager().add(ApiManager.getInstance()
                .createApi(Config.HOST, CommonService.class)
                .unreadMsgNum()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<NoticeNumberResult>(context, false, true, new NoErrSubscriberListener<NoticeNumberResult>() {
                    @Override
                    public void onNext(NoticeNumberResult noticeNumberResult) {
                        view.showMsgNum(noticeNumberResult.data);
                    }
                })));
    }

    /**
     * Prevents a second config request from starting while one chain is active. Only resetMqtt
     * clears it.
     */
    private boolean isStartMqtt;
    /**
     * Handles to the two MQTT requests, kept so that a restart can cancel them.
     */
    private Subscription configSubscription;
    private Subscription checkSubscription;

    public void getMqttConfig() {
        if (isStartMqtt) {
            return;
        }
        isStartMqtt = true;
        if (configSubscription != null) {
            configSubscription.unsubscribe();
        }
        configSubscription = ApiManager.getInstance()
                .createApi(Config.HOST, CommonService.class)
                .getConfig()
                .map(new HttpResultFunc2<MqttConfig>())
                .doOnNext(new Action1<MqttConfig>() {
                    @Override
                    public void call(MqttConfig mqttConfig) {
                        // Throwing turns an incomplete config into an error. retryWhen below then
                        // repeats the request 5 s later instead of passing on a config with an
                        // empty URL or client id.
                        if (TextUtils.isEmpty(mqttConfig.connectionsUrl) || TextUtils.isEmpty(mqttConfig.clientId)) {
                            throw new RuntimeException();
                        }
                    }
                })
                .retryWhen(observable -> observable.delay(5L, TimeUnit.SECONDS))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<>(context, false, false, new NoErrSubscriberListener<MqttConfig>() {
                    @Override
                    public void onNext(MqttConfig mqttResult) {
                        // All Config fields are written before checkTopic runs, because it builds
                        // its query from Config.MQTT_CONNECTION_URL and Config.MQTT_CLIENT_ID.
                        Config.MQTT_USER_NAME = mqttResult.userName;
                        Config.MQTT_PSW = mqttResult.password;
                        Config.MQTT_HOST = mqttResult.broker;
                        Config.PORT_HTTP = mqttResult.portHttp;
                        Config.PORT_TCP = mqttResult.portTcp;
                        Config.MQTT_TOPIC = mqttResult.topic;
                        Config.ACK_TOPIC = mqttResult.ackTopic;
                        Config.MQTT_CONNECTION_URL = mqttResult.connectionsUrl;
                        Config.MQTT_CLIENT_ID = mqttResult.clientId;
                        MqttManager.getInstance().creatConnect();
                        checkTopic();
                    }
                }));
        view.getRxManager().add(configSubscription);
    }

    private void checkTopic() {
        // Cancels any earlier poll so that only one topic check runs at a time.
        if (checkSubscription != null) {
            checkSubscription.unsubscribe();
        }
        checkSubscription = ApiManager.getInstance()
                .createApi(Config.HOST, CommonService.class)
                .getCurrentTopic(Config.MQTT_CONNECTION_URL + Config.MQTT_CLIENT_ID)
                .map(new HttpResultFunc2<List<MqttResult>>(0))
                .doOnNext(new Action1<List<MqttResult>>() {
                    @Override
                    public void call(List<MqttResult> mqttResults) {
                        // A null or non-empty result is turned into an error and retried after 30
                        // s, so onNext runs only when the server reports an empty topic list.
                        if (mqttResults == null) {
                            throw new RuntimeException();
                        } else if (!mqttResults.isEmpty()) {
                            throw new RuntimeException();
                        }
                    }
                })
                .retryWhen(observable -> observable.delay(30L, TimeUnit.SECONDS))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<>(context, false, false, new HaveErrSubscriberListener<List<MqttResult>>() {
                    @Override
                    public void onNext(List<MqttResult> mqttResults) {
                        Log.e("HomePresenter", "checkTopic3");
                        if (mqttResults != null) {
                            // An empty topic list triggers a full MQTT rebuild.
                            if (mqttResults.isEmpty()) {
                                resetMqtt();
                            }
                        }
                    }

                    @Override
                    public void onError(int code) {
                        Log.e("HomePresenter", "onError" + code);
                    }
                }));
        view.getRxManager().add(checkSubscription);
    }

    public void resetMqtt() {
        // Both pending requests are cancelled and the MQTT connection is released before the start
        // flag is cleared. getMqttConfig then starts a fresh chain instead of returning early.
        if (configSubscription != null) {
            configSubscription.unsubscribe();
        }
        if (checkSubscription != null) {
            checkSubscription.unsubscribe();
        }
        MqttManager.release();
        isStartMqtt = false;
        getMqttConfig();
    }

    /**
     * 获取性别配置
     */
    public void getSexConfig() {
        // A request is sent only while no value has been received. Once the value is set, later
        // calls do nothing.
        if (currentStatus == -1) {
            ApiManager.getInstance()
                    .createApi(Config.HOST, CommonService.class)
                    .getSexInfo()
                    .map(new HttpResultFunc2<Integer>())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new MySubscriber<>(context, false, false, new NoErrSubscriberListener<Integer>() {
                        @Override
                        public void onNext(Integer integer) {
                            currentStatus = integer;
                            view.setState(currentStatus);
                        }
                    }));
        }
    }

    public void loadAdvInfo() {

        long companyId = EmUtil.getCompanyId();

        rx.Observable<List<AdvInfo>> advInfoList = ApiManager.getInstance().createApi(Config.HOST,
                CommonService.class)
                .getAdvInfo()
                .map(new HttpResultFunc2<List<AdvInfo>>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());

        view.getRxManager().add(advInfoList.subscribe(new MySubscriber<List<AdvInfo>>(context,
                false, false, advInfoList1 -> {
                    // Splits the response: positions 1 and 3 go to the banner list, and 2 and 3 to
                    // the popup list, so position 3 lands in both. For example, [pos 1 sort 2, pos
                    // 3 sort 1, pos 2 sort 5] gives banners [sort 1, sort 2] and popups [sort 1,
                    // sort 5].
                    List<AdvInfo> newList = new ArrayList<>();
                    List<AdvInfo> dislist = new ArrayList<>();
                    // A null or empty response yields one local placeholder banner with sort 1 and
                    // no popups.
                    if (advInfoList1 == null || advInfoList1.size() == 0) {
                        AdvInfo defaultAdv = new AdvInfo();
                        defaultAdv.advertisementImg = "local_image";
                        defaultAdv.urlAddress = "";
                        defaultAdv.sort = 1;
                        newList.add(defaultAdv);
                    } else {
                        for (AdvInfo advInfo : advInfoList1) {
                            if (advInfo.displayPosition == 1 || advInfo.displayPosition == 3) {
                                newList.add(advInfo);
                            }
                            if (advInfo.displayPosition == 2 || advInfo.displayPosition == 3) {
                                dislist.add(advInfo);
                            }
                        }

                        // Each list is ordered by AdvInfo.compareTo, lowest sort first.
                        Collections.sort(newList);
                        Collections.sort(dislist);
                    }

                    // The popup dialog is queued at most once per presenter.
                    if (dislist.size() > 0 && !isFirst) {
                        isFirst = true;
                        createDialog(dislist);
                    }

                    // The banner list is always passed on, even when no entry had position 1 or 3.
                    view.setBannerList(newList);
                }

        )));
    }


    private void createDialog(List<AdvInfo> advInfos) {
        // One id is reused for every popup advert dialog so that removeCurrentDialog can match it
        // against currentShowId.
        if (advId == 0) {
            advId = View.generateViewId();
        }
        homeDialog = new HomeDialog(context);
        homeDialog.setInfoList(advInfos);
        homeDialog.setId(advId);
        homeDialog.setCanceledOnTouchOutside(false);
        homeDialog.setOnDismissListener(onDismissListener);
        // The dialog is queued behind any dialog already waiting, and findDialogToShow shows it
        // only when nothing else is on screen.
        dialogList.add(homeDialog);

        findDialogToShow();

    }

    public HomeDialog getHomeDialog() {
        return homeDialog;
    }

    public void loadCouponList() {
        view.getRxManager().add(ApiManager.getInstance().createApi(Config.HOST,
                CommonService.class)
                .getNewCoupons()
                .map(new HttpResultFunc2<List<RecordResource>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<List<RecordResource>>(context, false, false,
                        new NoErrSubscriberListener<List<RecordResource>>() {
                            @Override
                            public void onNext(final List<RecordResource> resources) {
                                // Each coupon resource becomes its own reward dialog in the queue.
                                for (RecordResource resource : resources) {
                                    showDialog(resource);
                                }
                            }
                        }
                )));

    }

    public void loadHomeInfo() {
        Observable<List<HomeInfo>> observable = ApiManager.getInstance().createApi(Config.HOST,
                CommonService.class)
                .getHomeInfo()
                .map(new HttpResultFunc2<List<HomeInfo>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        view.getRxManager().add(observable.subscribe(new MySubscriber<List<HomeInfo>>(context, false, false, new HaveErrSubscriberListener<List<HomeInfo>>() {
            @Override
            public void onNext(List<HomeInfo> homeInfos) {
                //主页缓存到本地
                XApp.getEditor().putString("homeList", new Gson().toJson(homeInfos)).apply();
                view.stopRefresh();
                view.setHomeInfo(homeInfos);
            }

            @Override
            public void onError(int code) {

                // On failure an empty list is cached and shown, which switches the view to its
                // empty layout.
                List<HomeInfo> homeInfos = new ArrayList<>();
                XApp.getEditor().putString("homeList", new Gson().toJson(homeInfos)).apply();
                view.setHomeInfo(homeInfos);
                view.stopRefresh();
            }
        })));
    }

    public int getDialogListSize() {
        return dialogList.size();
    }

    public void removeCurrentDialog() {
        if (dialogList.size() > 0) {
            // The iterator allows deleting during the loop. Every entry with the shown id is
            // removed, and then the new head is shown. For example, queue [id 7 shown, id 9] with
            // currentShowId 7 becomes [id 9], and id 9 is shown.
            Iterator<CommonDialog> iterator = dialogList.iterator();
            while (iterator.hasNext()) {
                CommonDialog dialog = iterator.next();
                if (dialog.getId() == currentShowId) {
                    iterator.remove();
                }
            }
            findDialogToShow();
        }
    }

    /**
     * Does nothing while any queued dialog is showing. Otherwise it shows the head and records its
     * id, so dialogs appear first in, first out.
     */
    private void findDialogToShow() {
        for (CommonDialog dialog : dialogList) {
            if (dialog.isShowing()) {
                return;
            }
        }
        if (dialogList.size() > 0) {
            currentShowId = dialogList.get(0).getId();
            dialogList.get(0).show();
        }
    }

    public void showDialog(RecordResource recordResource) {
        if (recordResource != null) {
            // An id of 0 is replaced by a generated view id, which is written back into the
            // resource so the queue can match this dialog when removing it.
            if (recordResource.id == 0) {
                recordResource.id = View.generateViewId();
            }
            RewardDialog rewardDialog = new RewardDialog(context);
            rewardDialog.setData(recordResource);
            rewardDialog.setOnDismissListener(onDismissListener);
            rewardDialog.setId(recordResource.id);
            dialogList.add(rewardDialog);

            findDialogToShow();
        }
    }
}
