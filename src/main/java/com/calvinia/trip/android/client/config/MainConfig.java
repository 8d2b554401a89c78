/*
 * Loads config.json from the app's assets when constructed and copies its values into the static
 * fields of Config, next to fixed host, image-server, encryption and version values that the
 * constructor sets directly. getFromAssets reads the asset into one string. The constructor parses
 * that string with JSONObject and fills Config only when the string is not blank, so a missing or
 * unreadable asset leaves every Config field untouched. WXEntryActivity and AirLineFragment read
 * Config.WX_APP_ID and Config.HOST, so they see these values only after this constructor has run.
 */
package com.calvinia.trip.android.client.config;

import android.content.Context;
import android.text.TextUtils;

import cn.projcet.hf.securitycenter.CenterConfig;

import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class MainConfig {

    public MainConfig(Context context) {
        String configJson = getFromAssets(context, "config.json");
        // isNotBlank covers both the null that getFromAssets returns on failure and an empty or
        // whitespace-only file, and in either case the constructor does nothing.
        if (StringUtils.isNotBlank(configJson)) {
            try {
                JSONObject jsonObject = new JSONObject(configJson);

                // The stored environment setting is read but does not affect the hosts
                TextUtils.isEmpty(XApp.getMyPreferences().getString("environment_setting", ""));
                Config.HOST = "https://api.tripservice.example/";
                Config.IS_ENCRYPT = true;
                Config.H5_HOST = "https://h5.tripservice.example/";

                // optString returns an empty string instead of throwing when a key is absent, so a
                // missing key leaves its field empty rather than failing the load.
                Config.APP_KEY = jsonObject.optString("APP_KEY");
                // Copies the encryption flag into CenterConfig, and it has to come after
                // Config.IS_ENCRYPT is assigned so both hold the same value.
                CenterConfig.IS_ENCRYPT = Config.IS_ENCRYPT;

                Config.IMG_SERVER = "https://assets.tripservice.example/";

                Config.VERSION_NAME = "V6.1.9.90";
                Config.VERSION_DATA = "version_placeholder";

                Config.QQ_APP_ID = jsonObject.optString("QQ_APP_ID");
                Config.WX_APP_ID = jsonObject.optString("WX_APP_ID");

                //语音合成
                Config.TTS_APP_ID = jsonObject.optString("TTS_APP_ID");
                Config.TTS_APP_KEY = jsonObject.optString("TTS_APP_KEY");
                Config.TTS_APP_SECRET = jsonObject.optString("TTS_APP_SECRET");
            } catch (JSONException e) {
                // Only the JSONObject constructor can throw here, and it does so before any Config
                // field is assigned, so a malformed file leaves Config unchanged and construction
                // fails.
                throw new RuntimeException("配置信息加载错误");
            }
        }
    }

    /**
     * 从assets文件取数
     */
    public String getFromAssets(Context context, String fileName) {
        // Any exception, including a missing asset, is printed and turned into a null return
        // rather than being passed to the caller.
        try {
            InputStreamReader inputReader = new InputStreamReader(
                    context.getResources().getAssets().open(fileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            String result = "";
            // Lines are joined with no separator, so line breaks are dropped: the lines "{" and
            // "}" come back as "{}".
            while ((line = bufReader.readLine()) != null) {
                result += line;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
