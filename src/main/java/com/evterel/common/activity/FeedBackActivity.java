/*
 * Collects free-text feedback for one order and posts it to the server. initViews needs an orderId
 * extra; without one the screen shows an error and closes before any view is wired. A live counter
 * shows the typed length against 200. Submit sends only non-empty text, and on success shows a
 * message and closes.
 */
package com.evterel.common.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evterel.common.CommonService;
import com.evterel.common.R;
import com.evterel.component.Config;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.result.EmResult;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.CusToolbar;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FeedBackActivity extends RxBaseActivity {
    private TextView feedBackTv;
    private EditText feedBackEt;
    private TextView feedBackTvLength;

    private long orderId;

    @Override
    public void initToolBar() {
        super.initToolBar();
        CusToolbar cusToolbar = findViewById(R.id.feedBackCtb);
        cusToolbar.setLeftIcon(R.mipmap.center_back_black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).setTitle("我要反馈");
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_feed_back;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        orderId = getIntent().getLongExtra("orderId", -1);
        // -1 is the default for a missing extra. The early return keeps the listeners below from
        // being set on a screen that is already finishing.
        if (orderId == -1) {
            ToastUtil.showMessage(this, "数据出现错误,请重试");
            finish();
            return;
        }

        feedBackTvLength = findViewById(R.id.feedBackTvLength);
        feedBackEt = findViewById(R.id.feedBackEt);
        feedBackEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the current length against 200 after each edit, such as "37/200". Text
                // present before the first edit is not counted.
                feedBackTvLength.setText(editable.length() + "/200");
            }
        });
        feedBackTv = findViewById(R.id.feedBackBt);
        feedBackTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isEmpty checks only the length, so whitespace-only feedback is still sent.
                if (!TextUtils.isEmpty(feedBackEt.getText())) {
                    submitData();
                } else {
                    ToastUtil.showMessage(FeedBackActivity.this, "请输入反馈内容");
                }
            }
        });
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    private void submitData() {
        ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .submitData(orderId, feedBackEt.getText().toString())
                .filter(new HttpResultFunc<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber(this, true, false, new NoErrSubscriberListener<EmResult>() {
                    @Override
                    public void onNext(EmResult emResult) {
                        ToastUtil.showMessage(FeedBackActivity.this, "反馈成功");
                        finish();
                    }
                }));
    }
}
