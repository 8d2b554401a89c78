/*
 * First login step. It reads a phone number, checks it, and opens IdentifyCodeActivity with the
 * number in the "phone" extra. Login is refused outright when no service company is set. A
 * separate link opens the passenger login agreement in WebActivity.
 */
package com.evterel.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evterel.common.R;
import com.evterel.component.Config;
import com.evterel.component.activity.WebActivity;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.StringUtils;
import com.evterel.component.utils.ToastUtil;

public class LoginActivity extends RxBaseActivity {

    EditText input_mobile_et;
    Button   next_step_btn;
    TextView service_tv;

    @Override
    public int getLayoutId() {
        return R.layout.activity_common_login;
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        input_mobile_et = findViewById(R.id.input_mobile_et);
        next_step_btn = findViewById(R.id.next_step_btn);
        service_tv = findViewById(R.id.service_tv);

        next_step_btn.setOnClickListener(v -> {
            // A company id of 0 stops the flow before the typed number is even read.
            if (EmUtil.getCompanyId() == 0) {
                ToastUtil.showMessage(LoginActivity.this,"该地暂无服务区域,无法登录");
                return;
            }
            String phone = input_mobile_et.getText().toString();
            // Only blankness and a length of exactly 11 characters are checked; the text is passed
            // on as typed, without trimming.
            if (!StringUtils.isBlank(phone) && phone.length() == 11) {
                Intent intent = new Intent(this, IdentifyCodeActivity.class);
                intent.putExtra("phone", phone);
                startActivity(intent);
            } else {
                ToastUtil.showMessage(this, "请输入11位电话号码");
            }
        });
        findViewById(R.id.service_tv).setOnClickListener(v -> {
            Intent intent = new Intent(LoginActivity.this, WebActivity.class);
            // The agreement page is addressed by an articleName query and the app key, both
            // appended to the H5 host as a hash route.
            intent.putExtra("url", Config.H5_HOST + "#/protocol?articleName=passengerLogin&appKey=" + Config.APP_KEY);
            intent.putExtra("title", "用户协议");
            startActivity(intent);
        });
    }
}
