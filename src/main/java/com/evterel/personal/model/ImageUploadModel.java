package com.evterel.personal.model;

import com.evterel.component.Config;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Uploads a picked image to the image storage host with the token from getQiNiuYunToken (form
 * fields "token" and "file"); the host answers with the stored file's "key", which is served under
 * Config.IMG_SERVER.
 */
public class ImageUploadModel {

    /**
     * Upload address of the image storage host (a setting: the start-up or tests may point it
     * elsewhere, e.g. at a local stand-in).
     */
    public static String UPLOAD_URL = "http://up-z2.qiniu.com";

    private static OkHttpClient client;

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /**
     * Emits the stored file's key; errors when the file is missing or the host refuses it.
     */
    public static Observable<String> upload(String token, String filePath) {
        return Observable.fromCallable(() -> {
            File file = new File(filePath);
            if (!file.exists()) {
                throw new IOException("no file " + filePath);
            }
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("token", token == null ? "" : token)
                    .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
                    .build();
            Request request = new Request.Builder().url(UPLOAD_URL).post(body).build();
            try (Response response = client().newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("upload failed " + response.code());
                }
                String key = new JSONObject(response.body().string()).optString("key");
                if (key.isEmpty()) {
                    throw new IOException("upload answered no key");
                }
                return key;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Full address of a stored file.
     */
    public static String address(String key) {
        return Config.IMG_SERVER + key;
    }
}
