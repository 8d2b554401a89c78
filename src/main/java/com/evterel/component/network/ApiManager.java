/*
 * Builds one shared OkHttpClient and creates Retrofit service proxies over it. The holder class
 * runs the private constructor once, which sets up a 2 MB disk cache, 16-second timeouts, a fixed
 * interceptor chain and, for an https host, a custom SSL factory. createApi builds a Retrofit with
 * a Gson converter and RxJava adapter over that client on the first call and reuses it afterwards.
 */
package com.evterel.component.network;

import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Api管理类
 */
public class ApiManager {
    private OkHttpClient mOkHttpClient;
    private Retrofit retrofit;

    /**
     * 创建OkHttpClient对象
     */
    private ApiManager() {
        File cacheFile = new File(XApp.getInstance().getCacheDir(), "cache");
        Cache cache = new Cache(cacheFile, 1024 * 1024 * 2); //2Mb

        String certificate = "";//https证书
        Ssl ssl = new Ssl(XApp.getInstance(), certificate);
        // Application interceptors run in the order they are added, so each request passes
        // IdInterceptor, then EncryptInterceptor, then TokenInterceptor, then ResponseIntercepter.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(16000, TimeUnit.MILLISECONDS)
                .connectTimeout(16000, TimeUnit.MILLISECONDS)
                .addInterceptor(new IdInterceptor())
                .addInterceptor(new EncryptInterceptor())//添加请求参数加密拦截器
                .addInterceptor(new TokenInterceptor());

        builder.addInterceptor(new ResponseIntercepter());

        builder.cache(cache);
        // Ssl is built in every case, but its factory and trust manager are installed only when
        // the configured host uses https.
        if (Config.HOST.contains("https://")) {
            builder.sslSocketFactory(ssl.getSslSocketFactory(), ssl.getTrustManager());
        }
        mOkHttpClient = builder.build();

    }

    /**
     * 用于获取ApiManager单例对象
     *
     * @return ApiManager
     */
    public static ApiManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The JVM initialises this holder on the first getInstance call and runs class initialisation
     * once, so the client is created lazily and only once.
     */
    private static class SingletonHolder {
        private static final ApiManager INSTANCE = new ApiManager();
    }

    /**
     * 用来创建apiService
     *
     * @param baseUrl      接口基础地址
     * @param serviceClass api对应的类
     * @return apiService
     */
    public <T> T createApi(String baseUrl,Class<T> serviceClass) {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .client(mOkHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                            .registerTypeAdapter(long.class, new LongDefaultAdapter())
                            .registerTypeAdapter(Long.class, new LongDefaultAdapter())
                            .create()))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .baseUrl(baseUrl)
                    .build();
        }
        return retrofit.create(serviceClass);
    }

}
