package com.evterel.component.network;

import android.text.TextUtils;

import com.evterel.component.app.XApp;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 登录凭证: every request of a logged-in passenger carries the header "token" = the stored
 * "sp_token".
 */
public class TokenInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String token = XApp.getMyPreferences().getString("sp_token", "");
        if (!TextUtils.isEmpty(token)) {
            request = request.newBuilder().header("token", token).build();
        }
        return chain.proceed(request);
    }
}
