/*
 * Adds the "appKey" header to every request on the OkHttp client and then sends it on. header
 * replaces any earlier value with that name, and a null key goes out as an empty string.
 */
package com.evterel.component.network;

import com.evterel.component.Config;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 标识应用: every request carries the header "appKey" = {@link Config#APP_KEY}.
 */
public class IdInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("appKey", Config.APP_KEY == null ? "" : Config.APP_KEY)
                .build();
        return chain.proceed(request);
    }
}
