/*
 * Shows a server-generated captcha image and, once the user types its code, asks the server to
 * send a login SMS to the phone number passed in the "phone" extra. loadImage makes a new random
 * key, and that key goes both into the image URL and into the SMS request, so the code is always
 * sent with the key of the image currently on screen. On success the key is saved and returned to
 * the caller as the result, and the screen closes. On failure a new image and key replace the old
 * ones and the input is reset.
 */
package com.evterel.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evterel.common.CommonService;
import com.evterel.common.R;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.LogUtil;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.CodeInput;

import kotlin.Unit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ImageCodeActivity extends RxBaseActivity {

	ImageView image_code_iv;
    TextView  click_refresh;
	CodeInput input_code;

	/**
	 * Key shared by loadImage and sendSms; it is replaced on every image load, including after a
	 * failed send.
	 */
	String randomStr;
	private String  phone;

	@Override
	public int getLayoutId() {
		return R.layout.activity_common_image_code;
	}

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

	@Override
	public void initViews(Bundle savedInstanceState) {
		// FLAG_SECURE keeps this window out of screenshots and screen recordings.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // getStringExtra returns null when the launcher did not supply "phone"; the value is
        // passed to sendSms as it is.
        phone = getIntent().getStringExtra("phone");
		image_code_iv = findViewById(R.id.image_code_iv);
        click_refresh = findViewById(R.id.common_refresh_code);
        input_code = findViewById(R.id.input_code);

		loadImage();

        click_refresh.setOnClickListener(v -> {
            loadImage();
        });

		// The listener is a Kotlin function type, so the Java lambda has to return Unit.INSTANCE.
		input_code.setOnCodeListener(s -> {
			sendSms(s);
			return Unit.INSTANCE;
		});
	}

	void loadImage(){
        // A new 16-character key gives a new URL on each load, so the ALL disk cache strategy
        // cannot show an older image for a newer key.
        randomStr = EmUtil.getRandomString(16);
		RequestOptions options = new RequestOptions()
				.placeholder(R.color.image_default)
				.diskCacheStrategy(DiskCacheStrategy.ALL);
		Glide.with(this).load(Config.HOST + "api/v1/system/captcha/code/" + randomStr).apply(options).into(image_code_iv);
	}

	private void sendSms(String code) {
		Observable observable = ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
				.sendSms(code, phone, randomStr, "PASSENGER_LOGIN_CODE","1")
				.map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
		mRxManager.add(observable.subscribe(new MySubscriber(this, true, false, new HaveErrSubscriberListener<Object>() {
			@Override
			public void onNext(Object o) {
				ToastUtil.showMessage(ImageCodeActivity.this, "验证码已发送，请注意查收");

				LogUtil.e("ImageCodeActivity", "onNext");

				// The key is written to preferences under "aes_password" and also returned as the
				// "randomStr" extra before the screen finishes.
				XApp.getEditor().putString("aes_password", randomStr).apply();
				Intent intent = new Intent();
				intent.putExtra("randomStr", randomStr);
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onError(int code) {
				// The old key is dropped with its image, the typed code is cleared, and the
				// keyboard is reopened after a 300 ms delay so the user can retype.
				loadImage();
                input_code.setCode("");
                input_code.postDelayed(() -> {
                    input_code.showSoftInput();
                }, 300);
			}
		})));
	}

}
