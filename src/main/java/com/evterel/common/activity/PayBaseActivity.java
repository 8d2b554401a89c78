/*
 * Base activity that runs the payment flow for subclasses and reports the outcome through the
 * paySuc and payFailed hooks. showPayDialog opens a bottom sheet with up to three channels and
 * records the order id in payOrderId. A tapped channel calls payOrder, which asks the server to
 * pay. A balance payment succeeds as soon as the server answers. A WeChat answer becomes a PayReq,
 * and its result comes back later as a WxPayEvent on EventBus. An Alipay answer is paid on a
 * worker thread, and its result is posted to handler on the main thread. The event and handler
 * paths carry no order id, so they use payOrderId. The EventBus registration made in initViews is
 * removed in onDestroy.
 */
package com.evterel.common.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.evterel.common.CommonService;
import com.evterel.common.R;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.entity.WxPayEvent;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.result.PayResult;
import com.evterel.component.utils.Log;
import com.evterel.component.utils.LogUtil;
import com.google.gson.Gson;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/*支付*/
public class PayBaseActivity extends RxBaseActivity {

    /**
     * Assigned before the showing check in showPayDialog, so it changes even when the dialog
     * already on screen is kept.
     */
    private long   payOrderId;//当前在支付的订单Id，在支付回调的时候使用

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        // Registration is paired with unregister in onDestroy; wxPayResult is only delivered while
        // this activity is registered.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /*状态改变暴露给子类*/
    protected void paySuc(long orderId) {
        //支付成功后的回调方法
    }

    /**
     * Both hooks do nothing here. payFailed is reached through a dialog cancel, a request error, a
     * response that is not valid JSON, a failed WeChat event or any Alipay status other than
     * "9000".
     */
    protected void payFailed(long orderId) {
        //支付失败或取消后的回调
    }

    /*支付逻辑*/

    protected Dialog payDialog;//弹起

    public void showPayDialog(long orderId, double price) {
        this.payOrderId = orderId;

        // A dialog that is already showing is reused, so repeated calls do not stack sheets.
        if (null != payDialog && payDialog.isShowing()) {
            return;
        } else {
            payDialog = new Dialog(this, R.style.PayBottomDialog);
            LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(
                    R.layout.pay_bottom_dialog, null);

            View wechat = root.findViewById(R.id.wechat_pay_tv);

            View alipay = root.findViewById(R.id.alipay_pay_tv);

            View yue = root.findViewById(R.id.yue_pay_tv);

            // Each channel stays visible unless its preference is explicitly false; a missing key
            // defaults to true.
            if (!XApp.getMyPreferences().getBoolean("SP_PAY_WX", true)) {
                wechat.setVisibility(View.GONE);
            }
            if (!XApp.getMyPreferences().getBoolean("SP_PAY_ZFB", true)) {
                alipay.setVisibility(View.GONE);
            }
            if (!XApp.getMyPreferences().getBoolean("SP_PAY_BALANCE", true)) {
                yue.setVisibility(View.GONE);
            }

            wechat.setOnClickListener(v -> {
                payOrder(orderId, "CHANNEL_APP_WECHAT");
            });

            alipay.setOnClickListener(v -> {
                payOrder(orderId, "CHANNEL_APP_ALI");
            });

            yue.setOnClickListener(v -> {
                payOrder(orderId, "PAY_PASSENGER_BALANCE");
            });

            root.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
                payDialog.cancel();
            });

            TextView money = root.findViewById(R.id.money);

            // Two fixed decimals: a price of 12.5 shows as "¥12.50" and 3 shows as "¥3.00".
            DecimalFormat df = new DecimalFormat("0.00");

            money.setText("¥" + df.format(price));

            payDialog.setContentView(root);
            Window dialogWindow = payDialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.x = 0;
            lp.y = 0;
            lp.width = getResources().getDisplayMetrics().widthPixels;
            // measure(0, 0) measures with UNSPECIFIED in both directions, so the window height
            // becomes the sheet's natural content height.
            root.measure(0, 0);
            lp.height = root.getMeasuredHeight();
            lp.alpha = 9f;
            dialogWindow.setAttributes(lp);
            payDialog.setCanceledOnTouchOutside(true);

            // The cancel button, a touch outside the sheet and the back key all cancel the dialog,
            // so each one reports payFailed for this order.
            payDialog.setOnCancelListener(dialog -> {
                payFailed(orderId);
            });

            payDialog.show();
        }
    }

    /*支付订单*/
    private void payOrder(long orderId, String payType) {
        Observable observable = ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .payOrder(payType, orderId, "")

                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        mRxManager.add(observable.subscribe(new MySubscriber<>(this, true, false, new HaveErrSubscriberListener<Object>() {
            @Override
            public void onNext(Object data) {
                try {
                    //如果为null创建一个空的对象
                    if (data == null) {
                        data = new Object();
                    }
                    //使用Gson序列化后转为JSONObject读取
                    JSONObject jsonObject = new JSONObject(new Gson().toJson(data));
                    if (payType.equals("CHANNEL_APP_WECHAT")) {
                        launchWeixin(jsonObject);
                    } else if (payType.equals("CHANNEL_APP_ALI")) {
                        launchZfb(jsonObject.optString("ali_app_url"));
                    } else {
                        LogUtil.e("PayBaseActivity", "onS");
                        // Balance payment needs no external app: a successful server response
                        // counts as paid.
                        paySuc(orderId);
                    }
                } catch (JSONException e) {
                    LogUtil.e("PayBaseActivity", "onF");
                    payFailed(orderId);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code) {
                payFailed(orderId);
            }
        })));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void wxPayResult(WxPayEvent event) {
        if (event.isSuc()) {
            paySuc(payOrderId);
        } else {
            payFailed(payOrderId);
            Log.e("wxPayResult", "微信支付失败");
        }
    }

    /*支付*/
    private void launchWeixin(JSONObject jsonObject) {
        try {

            PayReq request = new PayReq();
            // getString throws JSONException for a missing key. The exception is caught below, so
            // the request is not sent and no hook is called.
            request.appId = jsonObject.getString("wx_app_id");
            request.partnerId = jsonObject.getString("wx_mch_id");
            request.prepayId = jsonObject.getString("wx_pre_id");
            request.nonceStr = jsonObject.getString("wx_app_nonce");
            request.timeStamp = jsonObject.getString("wx_app_ts");
            request.packageValue = jsonObject.getString("wx_app_pkg");
            request.sign = jsonObject.getString("wx_app_sign");
            request.extData = "app data";

            Log.e("wxPay", "正常调起支付");

            // The API instance is created from the app id returned by the server on each payment.
            IWXAPI mWxApi = WXAPIFactory.createWXAPI(this, request.appId);
            mWxApi.sendReq(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void launchZfb(final String data) {
        // PayTask.pay blocks until the payment finishes, so it runs on a new thread and passes its
        // result string back through handler with what = 0.
        new Thread() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(PayBaseActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(data, true);

                Message msg = new Message();
                msg.what = 0;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * The handler is created while the activity is built on the main thread, so it uses the main
     * looper, and the toast and hooks run on the UI thread. Returning true marks the message as
     * handled.
     */
    Handler handler = new Handler(msg -> {
        if (msg.what == 0) {
            PayResult payResult = new PayResult((String) msg.obj);
            String resultStatus = payResult.resultStatus;
            // resultStatus 为“9000”则代表支付成功
            if (resultStatus.equals("9000")) {
                Toast.makeText(PayBaseActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                paySuc(payOrderId);
            } else {
                payFailed(payOrderId);
                Toast.makeText(PayBaseActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    });

}
