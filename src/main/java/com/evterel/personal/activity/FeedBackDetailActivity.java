/*
 * Fetches one feedback record by the "id" extra and fills six text views with it. The request runs
 * on the io scheduler, its result arrives on the main thread, and the subscription is registered
 * with mRxManager. showItem ignores a null item. The status text turns yellow only for status 1,
 * and every other status value gets the second label and colour.
 */
package com.evterel.personal.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterel.component.Config;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.utils.TimeUtil;
import com.evterel.personal.PersenalService;
import com.evterel.personal.R;
import com.evterel.personal.entity.FeedBackItem;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * One feedback entry, loaded by the extra "id".
 */
public class FeedBackDetailActivity extends RxBaseActivity {

    private TextView typeTv;
    private TextView timeTv;
    private TextView orderNoTv;
    private TextView statusTv;
    private TextView contentTv;
    private TextView resultTv;

    @Override
    public int getLayoutId() {
        return R.layout.activity_p_feed_back_detail;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView backIv = toolbar.findViewById(R.id.icon_iv);
        backIv.setOnClickListener(v -> finish());
        TextView title = toolbar.findViewById(R.id.toolbar_tv);
        title.setText("反馈详情");

        typeTv = findViewById(R.id.feed_back_type_tv);
        timeTv = findViewById(R.id.feed_back_time_tv);
        orderNoTv = findViewById(R.id.feed_back_order_tv);
        statusTv = findViewById(R.id.feed_back_status_tv);
        contentTv = findViewById(R.id.feed_back_content_tv);
        resultTv = findViewById(R.id.feed_back_result_tv);

        // A missing extra yields 0, which is still sent as the id.
        long id = getIntent().getLongExtra("id", 0);
        mRxManager.add(ApiManager.getInstance().createApi(Config.HOST, PersenalService.class)
                .getFeedbackDetail(id)
                .map(new HttpResultFunc2<FeedBackItem>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<>(this, true, false, new NoErrSubscriberListener<FeedBackItem>() {
                    @Override
                    public void onNext(FeedBackItem item) {
                        showItem(item);
                    }
                })));
    }

    private void showItem(FeedBackItem item) {
        if (item == null) {
            return;
        }
        typeTv.setText(typeName(item.serviceType));
        // created is scaled from seconds to milliseconds; the 1000L literal makes the
        // multiplication happen in long arithmetic.
        timeTv.setText(TimeUtil.getTime("yyyy年MM月dd日 HH:mm", item.created * 1000L));
        orderNoTv.setText(item.orderNo);
        // Status 1 gets one label, and any other value falls to the second.
        statusTv.setText(item.status == 1 ? "处理中" : "已处理");
        statusTv.setTextColor(ContextCompat.getColor(this, item.status == 1 ? R.color.colorYellow : R.color.colorDesc));
        contentTv.setText(item.content);
        // A null or empty result shows a placeholder instead of a blank line.
        resultTv.setText(TextUtils.isEmpty(item.result) ? "暂无处理结果" : item.result);
    }

    private String typeName(String serviceType) {
        if (serviceType == null) {
            return "未知类型";
        }
        // A switch on a String throws NullPointerException for null, which is why null is handled
        // above; unmatched codes share the null fallback label.
        switch (serviceType) {
            case "special":
                return "专车";
            case "cityline":
                return "城际专线";
            case "taxi":
                return "出租车";
            case "chartered":
                return "定制包车";
            case "country":
                return "客运班车";
            case "carpool":
                return "城际拼车";
            default:
                return "未知类型";
        }
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }
}
