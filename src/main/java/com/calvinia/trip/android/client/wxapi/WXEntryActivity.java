/*
 * Handles callbacks from the WeChat SDK. onCreate builds the API with Config.WX_APP_ID, registers
 * it and passes the launching intent to handleIntent with this activity as the event handler.
 * onResp shows a failure toast for any non-zero errCode and then always closes the activity.
 */
package com.calvinia.trip.android.client.wxapi;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.evterel.component.Config;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, Config.WX_APP_ID, false);
        api.registerApp(Config.WX_APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only errCode 0 counts as success, and every other code shows the same failure message.
        if (baseResp.errCode != 0) {
            Toast.makeText(this,"微信分享失败",Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
