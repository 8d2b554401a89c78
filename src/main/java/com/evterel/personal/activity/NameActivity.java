/*
 * Lets the passenger edit their name and send it to the server. initViews fills the field from the
 * userInfo JSON cached in preferences and connects the submit button. updateName rejects empty
 * input, calls NameModel.updateName with the version extra and the passenger id, and closes the
 * screen on success. Subscriptions go into the activity's own RxManager, created in initViews and
 * cleared in onDestroy.
 */
package com.evterel.personal.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.EmojiWatcher;
import com.evterel.personal.R;
import com.evterel.personal.model.NameModel;
import com.google.gson.Gson;

import rx.Subscription;

public class NameActivity extends RxBaseActivity {

    private NameModel mModel = new NameModel();

    private EditText etName;
    private LinearLayout activityName;

    /**
     * Taken from the "version" intent extra; since the field's current value is the default, it
     * stays 0 when the extra is missing.
     */
    private int version;

    /**
     * This field hides the mRxManager inherited from RxBaseActivity, so updateName's subscription
     * goes only to this instance.
     */
    private RxManager mRxManager;

    @Override
    public int getLayoutId() {
        return R.layout.activity_p_name;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mRxManager = new RxManager();

        Toolbar toolbar = findViewById(R.id.toolbar);

        TextView title = findViewById(R.id.toolbar_tv);
        title.setText("姓名");

        ImageView backIv = toolbar.findViewById(R.id.icon_iv);
        backIv.setOnClickListener(view -> finish());

        etName = (EditText) findViewById(R.id.et_name);
        activityName = (LinearLayout) findViewById(R.id.activity_name);


        version = getIntent().getIntExtra("version", version);

        etName.addTextChangedListener(new EmojiWatcher(etName));

        //从本地缓存的用户信息中读取姓名
        String userInfoJson = XApp.getMyPreferences().getString("userInfo", "");
        if (!TextUtils.isEmpty(userInfoJson)) {
            // Cached JSON that is not valid makes Gson throw JsonSyntaxException here.
            PassengerInfoResult result = new Gson().fromJson(userInfoJson, PassengerInfoResult.class);
            etName.setText(result.name);
            if (!TextUtils.isEmpty(result.name)) {
                // Puts the cursor after the name, but no further than position 6; for example, a
                // 9-character name puts it at 6.
                int length = result.name.length() < 6 ? result.name.length() : 6;
                etName.setSelection(length);
            }
        }

        findViewById(R.id.name_bt).setOnClickListener(v -> updateName());

    }

    private void updateName() {
        // Only empty text is rejected; text made only of spaces passes and is sent.
        if (TextUtils.isEmpty(etName.getText().toString())) {
            ToastUtil.showMessage(this, "昵称不能为空");
            return;
        }
        Subscription subscribe = mModel.updateName(version, EmUtil.getPasId(), etName.getText().toString())
                .subscribe(new MySubscriber(
                        this,
                        true,
                        true,
                        new NoErrSubscriberListener<Object>() {
                            @Override
                            public void onNext(Object info) {
                                ToastUtil.showMessage(NameActivity.this, "更新成功!");
                                finish();
                            }
                        }
                ));
        // Tracked here so onDestroy can clear it if the screen closes before the response arrives.
        mRxManager.add(subscribe);
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that happens before initViews has created the manager.
        if (mRxManager != null) {
            mRxManager.clear();
        }
        super.onDestroy();
    }
}
