/*
 * Encrypts request parameter values before they are sent. intercept lets a request through
 * unchanged when encryption is off or the URL targets the upload or MQTT host. Otherwise the
 * "type" header picks RSA or the EncApi cipher, and hookRequest rebuilds GET query values or
 * form-body values through encrypt or rsaEncrypt. Any other body type comes back as null, and the
 * original request goes on.
 */
package com.evterel.component.network;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evterel.component.Config;
import com.evterel.component.utils.Base64Utils;
import com.evterel.component.utils.EncApi;
import com.evterel.component.utils.FormatUtils;
import com.evterel.component.utils.RsaUtils;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 参数加密
 */
public class EncryptInterceptor implements Interceptor {
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();

        String url = chain.request().url().toString();
        if (!Config.IS_ENCRYPT || url.contains("http://up-z2.qiniu.com") || (!TextUtils.isEmpty(Config.MQTT_CONNECTION_URL) && url.contains(Config.MQTT_CONNECTION_URL))) {
            return chain.proceed(request);
        }

        String type = request.header("type");
        // Only the exact value "rsa" selects public-key encryption, and a missing or different
        // header uses EncApi. The header stays on the request.
        boolean isRsa = TextUtils.equals(type, "rsa");
        Request request1 = hookRequest(request, isRsa);
        // Null stands for a body that is neither absent nor a form, such as JSON or multipart,
        // which is sent as is.
        if (request1 == null) {
            return chain.proceed(request);
        } else {
            return chain.proceed(request1);
        }
    }

    private Request hookRequest(@NonNull Request request, boolean useRsa) {
        RequestBody requestBody = request.body();
        if (requestBody == null) { //GET
            return handleGet(request, useRsa);
        } else if (requestBody instanceof FormBody) { //表单
            return handlePost(request, (FormBody) requestBody, useRsa);
        }

        return null;
    }

    private Request handlePost(@NonNull Request request, FormBody formBody, boolean useRsa) {
        FormBody.Builder formBuilder = new FormBody.Builder();

        for (int i = 0; i < formBody.size(); i++) {
            // Names keep their encoded form and the values come back already URL-encoded, so
            // addEncoded does not encode either again. The original method is kept.
            formBuilder.addEncoded(formBody.encodedName(i),
                    useRsa ? rsaEncrypt(formBody.encodedValue(i)) : encrypt(formBody.encodedValue(i)));
        }

        return request
                .newBuilder()
                .method(request.method(), formBuilder.build())
                .build();
    }

    private Request handleGet(@NonNull Request request, boolean useRsa) {
        HttpUrl httpUrl = request.url();
        HttpUrl.Builder builder = httpUrl.newBuilder();

        for (int i = 0; i < httpUrl.querySize(); i++) {
            // setEncodedQueryParameter replaces every value under a name, so a repeated name ends
            // up once, holding the last value's encryption.
            builder.setEncodedQueryParameter(httpUrl.queryParameterName(i),
                    useRsa ? rsaEncrypt(httpUrl.queryParameterValue(i)) : encrypt(httpUrl.queryParameterValue(i)));
        }

        return request.newBuilder()
                .url(builder.build())
                .build();
    }


    /**
     * 采用EncApi加密，失败时返回最后一步成功的结果
     */
    private String encrypt(String str) {
        try {
            str = FormatUtils.decode(str);
            str = EncApi.getInstance().en(str);
            // The callers insert this result as an already-encoded value, which is why it is
            // URL-encoded here.
            str = URLEncoder.encode(str, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }


    /**
     * 采用RSA公钥加密，失败时返回最后一步成功的结果
     */
    private String rsaEncrypt(String str) {
        try {
            str = FormatUtils.decode(str);

            byte[] encryptByte = RsaUtils.encryptByPublicKey(str.getBytes("UTF-8"), Config.getPublicKey());
            // RSA output is raw bytes, so it is Base64-encoded into text before URL-encoding.
            str = Base64Utils.encode(encryptByte);
            str = URLEncoder.encode(str, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
}
