/*
 * Shows the cancellation screen for one order. It has a WebView with the cancellation terms picked
 * by order type, a two-column grid of cancel reasons fetched from the server, and a free-text
 * reason box. initViews reads orderType and orderId from the intent, sets up the page and the
 * grid, and setting up the grid starts the reason request. Pressing apply takes the checked
 * reason, or else the typed text, and posts the cancel. On success the order id is appended to the
 * cancel_ids preference list, a result screen is opened for some order types, and RESULT_OK is
 * returned.
 */
package com.evterel.common.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.evterel.common.CommonService;
import com.evterel.common.R;
import com.evterel.common.adapter.EvaAdapter;
import com.evterel.common.entity.CancelReason;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.entity.EvaInfo;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.utils.Log;
import com.evterel.component.utils.LogUtil;
import com.evterel.component.utils.StringUtils;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.CusToolbar;
import com.evterel.component.widget.EvaDecoration;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CancelActivity extends RxBaseActivity {

    WebView webView;
    RecyclerView recyclerView;
    EditText editText;
    Button cancelCancel;
    Button applyCancel;

    /**
     * Read from the "orderId" extra; stays -1 when the extra is missing, and that value is still
     * sent to both requests.
     */
    private long orderId;

    EvaAdapter adapter;
    /**
     * Drives three choices: which terms page loads, whether the remark box is shown, and whether a
     * success screen follows the cancel.
     */
    private String orderType;

    @Override
    public void onResume() {
        Log.e("lifecycle", "B-->onResume()");
        super.onResume();
        // Forwards the lifecycle to the WebView so the page's timers and scripts pause and resume
        // with the screen.
        webView.onResume();
    }

    @Override
    protected void onStart() {
        Log.e("lifecycle", "B-->onStart()");
        super.onStart();
    }

    @Override
    public void onPause() {
        Log.e("lifecycle", "B-->onPause()");
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onStop() {
        Log.e("lifecycle", "B-->onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.e("lifecycle", "B-->onDestroy()");
        // The page is torn down here, before super.onDestroy, so the WebView is not used after
        // this point.
        webView.clearCache(true);
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_common_cancel;
    }

    @Override
    public void initToolBar() {
        super.initToolBar();
        CusToolbar cusToolbar = findViewById(R.id.cus_toolbar);
        cusToolbar.setTitle("取消订单");
        cusToolbar.setLeftBack(view -> {
            finish();
        });
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        webView = findViewById(R.id.web_view);
        recyclerView = findViewById(R.id.eva_recycler);
        editText = findViewById(R.id.edit_reason);
        cancelCancel = findViewById(R.id.cancel_cancel);
        applyCancel = findViewById(R.id.cancel_apply);

        orderType = getIntent().getStringExtra("orderType");
        orderId = getIntent().getLongExtra("orderId", -1);

        initWeb();
        initRecyclerView();

        // Cityline orders hide the remark box, so for them a reason can only come from the grid.
        if (orderType.equals("cityline")) {
            editText.setVisibility(View.GONE);//班次订单隐藏备注
        }

        cancelCancel.setOnClickListener(view -> finish());
        applyCancel.setOnClickListener(view -> {

            //这里要么接口中有备注项,要么是接口中无参数,直接取消订单,所以先判断,再取值
            String reason = adapter.getCheckItem();
            // A checked grid item takes precedence; the typed text is read only when nothing is
            // picked. Example: chip "too slow" checked plus typed "late" sends "too slow".
            if (StringUtils.isBlank(reason)) {
                reason = editText.getText().toString();
            }

            // Both sources blank, such as whitespace-only input with no chip, stops here with a
            // prompt and no request.
            if (StringUtils.isBlank(reason)) {
                ToastUtil.showMessage(this, "请选择或输入取消缘由");
                return;
            }
            applyCancel(reason);
        });

        initEdit();
    }

    private void initEdit() {
        // When the text box gains focus, every checked flag is cleared and the list is pushed back
        // to the adapter. A chip picked earlier then no longer overrides what the user types.
        editText.setOnFocusChangeListener((view, b) -> {
            if (b && adapter.getEvas() != null) {
                //设置edittext 自动清空 checked item
                List<EvaInfo> evaInfos = adapter.getEvas();
                for (EvaInfo evaInfo : evaInfos) {
                    evaInfo.checked = false;
                }
                adapter.setEvas(evaInfos);
            }
        });
    }

    /**
     * 签署协议web
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void initWeb() {
        // Settings below must be applied before loadUrl further down so the first page load uses
        // them.
        webView.getSettings().setJavaScriptEnabled(true);//设置允许js代码
        //支持本地存储
        webView.getSettings().setDomStorageEnabled(true);
        //使用默认缓存模式
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        //插件支持
        webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        //是否允许访问本地文件
        webView.getSettings().setAllowFileAccess(false);
        //是否允许JavaScript打开新的窗口
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //设置布局算法
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);//关闭硬件加速，部分手机不能渲染内容
        //设置宽度适配屏幕
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        //data数据
        webView.getSettings().setAllowContentAccess(true);
        //是否支持多窗口？ 通过 window.open() 直接打开新窗口
        webView.getSettings().setSupportMultipleWindows(true);
        //js交互
        webView.addJavascriptInterface(this, "garvoza");

        //滚动条样式
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        String url = "";
        // TextUtils.equals accepts null, so a missing orderType falls through to the last branch.
        // cityline gives passengerRefund; custom or country gives passengerCountryRefund; carpool
        // gives passengerCarpoolRefund; anything else gives passengerCancelSpecialOrder.
        if (TextUtils.equals(orderType, "cityline")) {
            url = Config.H5_HOST + "#/protocol?articleName=passengerRefund&appKey=" + Config.APP_KEY;
        } else {
            if (TextUtils.equals(orderType, "custom") || TextUtils.equals(orderType, "country")) {
                url = Config.H5_HOST + "#/protocol?articleName=passengerCountryRefund&appKey=" + Config.APP_KEY;
            } else if(TextUtils.equals(orderType, "carpool")){
                url = Config.H5_HOST + "#/protocol?articleName=passengerCarpoolRefund&appKey=" + Config.APP_KEY;
            }else{
                url = Config.H5_HOST + "#/protocol?articleName=passengerCancelSpecialOrder&appKey=" + Config.APP_KEY;
            }
        }

        LogUtil.e("CancelActivity", "initWeb" + url);

        webView.loadUrl(url);
        //设置Web视图
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        //新窗口中的链接交给外部浏览器打开
        webView.setWebChromeClient(new WebChromeClient() {
            // With multiple windows enabled, a window.open from the page lands here. A bare child
            // WebView is handed back through the WebViewTransport in resultMsg, and sendToTarget
            // completes the handover. Any URL that child is asked to load is sent out as an
            // ACTION_VIEW intent instead of being shown in the app. Returning true reports that a
            // window was supplied.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                WebView childView = new WebView(view.getContext());
                childView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(childView);
                resultMsg.sendToTarget();
                return true;
            }
        });
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void initRecyclerView() {
        adapter = new EvaAdapter(this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new EvaDecoration(this, 2));

        // The grid must already have its adapter, because the response callback writes straight
        // into it.
        queryCancelReason();
    }

    private void queryCancelReason() {
        Observable observable = ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .cancelReason(orderId, 1)
                .map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());

        mRxManager.add(observable.subscribe(new MySubscriber(this, false, false, new NoErrSubscriberListener<List<CancelReason>>() {
            @Override
            public void onNext(List<CancelReason> o) {
                if (o != null) {
                    // A null or empty reply leaves the grid empty, so the user has to type a
                    // reason instead.
                    if (o.size() != 0) {
                        List<EvaInfo> evas = new ArrayList<>();
                        for (CancelReason cancelReason : o) {
                            EvaInfo evaInfo = new EvaInfo();
                            // Only each tag's text is copied; the new items start unchecked.
                            evaInfo.content = cancelReason.tagContent;
                            evas.add(evaInfo);
                        }
                        adapter.setEvas(evas);
                    }
                }
            }
        })));
    }

    /**
     * 取消订单结果申请提交
     */
    private void applyCancel(String reason) {
        Observable observable = ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .cancelOrder(orderId, reason)
                .map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());

        mRxManager.add(observable.subscribe(new MySubscriber(this, true, true, o -> {
            // The stored value is a JSON array of order-id strings. Example: stored ["101"] and
            // orderId 205 gives ["101","205"] written back. An empty preference starts a new list,
            // and no check is made for an id already present.
            String ids = XApp.getMyPreferences().getString("cancel_ids", "");
            List<String> cancelIds = new ArrayList<>();
            if (!TextUtils.isEmpty(ids)) {
                Gson gson = new Gson();
                cancelIds.addAll(gson.<Collection<? extends String>>fromJson(ids, new TypeToken<ArrayList<String>>() {
                }.getType()));
            }
            cancelIds.add(String.valueOf(orderId));
            Gson gson = new Gson();
            XApp.getEditor().putString("cancel_ids", gson.toJson(cancelIds)).apply();

            // Only cityline, special and taxi orders open the success screen, with type 0 for
            // cityline and 3 for the other two. Every type then returns RESULT_OK and closes.
            if (TextUtils.equals(orderType, "cityline") || TextUtils.equals(orderType, "special") || TextUtils.equals(orderType, "taxi")) {
                Intent intent = new Intent(CancelActivity.this, OperationSucActivity.class);
                intent.putExtra("type", TextUtils.equals(orderType, "cityline") ? 0 : 3);
                intent.putExtra("orderType", orderType);
                intent.putExtra("orderId", orderId);
                startActivity(intent);
            }

            setResult(RESULT_OK);
            finish();
        })));
    }
}
