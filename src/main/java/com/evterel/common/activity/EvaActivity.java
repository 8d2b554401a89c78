/*
 * Rates a finished trip. The screen shows the driver's photo and name from the intent, a star bar
 * that starts at 5, and a grid of tag choices that is refetched from the server for each star
 * value. Opening the screen appends the order id to the eva_ids preference list. Submitting needs
 * a checked tag and posts it with the stars and optional free text. It then returns RESULT_OK and
 * finishes, and finish also closes extra activities when the intent's "type" is cityline.
 */
package com.evterel.common.activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evterel.common.JumpUtil;
import com.evterel.common.R;
import com.evterel.common.adapter.EvaAdapter;
import com.evterel.component.ApiService;
import com.evterel.component.Config;
import com.evterel.component.app.ActManager;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.entity.EvaInfo;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.utils.GlideCircleTransform;
import com.evterel.component.utils.StringUtils;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.CusToolbar;
import com.evterel.component.widget.EvaDecoration;
import com.evterel.component.widget.RatingBar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@Route(path = "/common/EvaActivity")
public class EvaActivity extends RxBaseActivity {
    RatingBar rating_bar;
    TextView hint_text;
    ImageView driver_photo;
    TextView driver_name;
    RecyclerView eva_recycler;
    Button eva_btn;
    private EditText evaluateEt;

    EvaAdapter adapter;
    /**
     * Defaults to -1 when the "orderId" extra is absent; it is used for both requests and the
     * eva_ids list.
     */
    long orderId;

    @Override
    public int getLayoutId() {
        return R.layout.activity_evaluate;
    }

    @Override
    public void initToolBar() {
        super.initToolBar();
        CusToolbar toolbar = findViewById(R.id.cus_toolbar);
        toolbar.setLeftBack(view -> {
            finish();
        });
        toolbar.setTitle("评价");
    }

    @Override
    public void finish() {
        // The key here is "type", not "orderType". Every route out through finish, back button or
        // successful submit, runs this extra ActManager call first.
        if (TextUtils.equals("cityline", getIntent().getStringExtra("type"))) {
            ActManager.getInstance().finishTopFromTargetActivity(this, JumpUtil.getJumpClass());
        }
        super.finish();
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        evaluateEt = findViewById(R.id.evaluateEt);
        driver_photo = findViewById(R.id.driver_photo);
        driver_name = findViewById(R.id.driver_name);
        rating_bar = findViewById(R.id.rating_bar);
        hint_text = findViewById(R.id.hint_text);
        eva_recycler = findViewById(R.id.eva_recycler);
        eva_btn = findViewById(R.id.eva_btn);

        String driverPhoto = getIntent().getStringExtra("driverPhoto");
        String driverName = getIntent().getStringExtra("driverName");
        orderId = getIntent().getLongExtra("orderId", -1);

        // Runs on every opening, not on submission, so an order is listed even if the user leaves
        // without rating. Example: stored ["7"] and orderId 9 gives ["7","9"].
        String ids = XApp.getMyPreferences().getString("eva_ids", "");
        List<String> evaIds = new ArrayList<>();
        if (!TextUtils.isEmpty(ids)) {
            Gson gson = new Gson();
            evaIds.addAll(gson.<Collection<? extends String>>fromJson(ids, new TypeToken<ArrayList<String>>() {
            }.getType()));
        }
        evaIds.add(String.valueOf(orderId));
        Gson gson = new Gson();
        XApp.getEditor().putString("eva_ids", gson.toJson(evaIds)).apply();

        RequestOptions options = new RequestOptions()
                .centerCrop()
                .transform(new GlideCircleTransform())
                .placeholder(R.mipmap.ic_eva_photo)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(this)
                .load(Config.IMG_SERVER + driverPhoto)
                .apply(options)
                .into(driver_photo);

        driver_name.setText(driverName);

        adapter = new EvaAdapter(this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        eva_recycler.setLayoutManager(layoutManager);
        eva_recycler.setAdapter(adapter);
        eva_recycler.addItemDecoration(new EvaDecoration(this, 2));

        // Minimum 1 and initial 5; tags for 5 stars are fetched at once because the listener does
        // not fire for this initial value.
        rating_bar.setMinMark(1);
        rating_bar.setStarMark(5);
        getEvaContent(5);

        rating_bar.setOnStarChangeListener(starMark -> {
            getEvaContent(starMark);
            // Only whole star values change the hint; any other value keeps the previous text
            // while tags are still refetched.
            if (starMark == 5.0f) {
                hint_text.setText("非常满意");
            } else if (starMark == 4.0f) {
                hint_text.setText("比较满意,还有一些需要改善");
            } else if (starMark == 3.0f) {
                hint_text.setText("一般");
            } else if (starMark == 2.0f) {
                hint_text.setText("较差");
            } else if (starMark == 1.0f) {
                hint_text.setText("非常差");
            }
        });

        eva_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                postEva();
            }
        });

    }

    private void getEvaContent(final double starMark) {

        Observable observable = ApiManager.getInstance().createApi(Config.HOST, ApiService.class)
                .queryOrderEvas(orderId, (int) starMark)
                .map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());

        mRxManager.add(observable.subscribe(new MySubscriber<List<EvaInfo>>(this, false, false,
                evaInfos -> {
                    if (evaInfos != null) {
                        adapter.setEvas(evaInfos);
                    } else {
                        // A null reply is turned into an empty list so the tags of the previous
                        // star value are cleared.
                        adapter.setEvas(new ArrayList<>());
                    }
                })));
    }

    private void postEva() {
        String checkItem = adapter.getCheckItem();
        double starMark = rating_bar.getStarMark();

        // A tag is required; the free-text comment may be empty and is sent as is.
        if (StringUtils.isBlank(checkItem)) {
            ToastUtil.showMessage(this, "请选择评价内容");
            return;
        }

        Observable observable = ApiManager.getInstance().createApi(Config.HOST, ApiService.class)
                .evaOrder(orderId, checkItem, starMark, evaluateEt.getText().toString())
                .map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());

        mRxManager.add(observable.subscribe(new MySubscriber<Object>(this, true, true,
                o -> {
                    ToastUtil.showMessage(EvaActivity.this, "感谢您的评价");
                    setResult(RESULT_OK);
                    finish();
                })));
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }
}
