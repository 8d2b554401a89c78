/*
 * Sets up app-wide services. attachBaseContext sets the static instance and SharedPreferences.
 * onCreate then registers the activity-stack callbacks, ARouter and a receiver for MQTT message
 * broadcasts. XApp also owns a TextToSpeech engine built on first use, with a queue for texts
 * requested before it is ready. It keeps a single AMap location client whose fixes go to
 * LocReceiver.
 */
package com.evterel.component.app;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.alibaba.android.arouter.launcher.ARouter;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.evterel.component.loc.LocReceiver;
import com.evterel.component.push.MessageReceiver;
import com.evterel.component.push.MqttManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 应用基类: preferences (usable from attachBaseContext on), the activity stack, routing, the push
 * message receiver, voice prompts and the location service.
 */
public class XApp extends Application {

    private static final String SP_NAME = "em_passenger";

    /**
     * 定位间隔, ms
     */
    private static final long LOC_INTERVAL = 5000;

    private static XApp instance;

    /**
     * Static, so getMyPreferences and getEditor work without the instance; null until
     * attachBaseContext runs.
     */
    private static SharedPreferences preferences;

    private TextToSpeech textToSpeech;
    private boolean ttsReady;
    /**
     * Texts waiting for the engine; emptied once they are spoken or when the engine fails to
     * start.
     */
    private final List<String> pendingVoices = new ArrayList<>();

    private AMapLocationClient locationClient;

    public static XApp getInstance() {
        return instance;
    }

    public static SharedPreferences getMyPreferences() {
        return preferences;
    }

    public static SharedPreferences.Editor getEditor() {
        // Each call returns a new editor, so changes must be applied or committed on that same
        // editor.
        return preferences.edit();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Subclasses read the preferences right after this (before onCreate).
        instance = this;
        preferences = base.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Fallback in case the preferences were not set in attachBaseContext.
        if (preferences == null) {
            preferences = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        // Registered in onCreate, before any activity is created, so ActManager's list starts
        // complete.
        registerActivityLifecycleCallbacks(ActManager.getInstance());
        ARouter.init(this);

        // mqtt 消息 (sent by MqttManager to this package only)
        IntentFilter filter = new IntentFilter(MqttManager.MQTT_MSG);
        // The export flag exists from API 33; marking the receiver not exported lets only this
        // app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(MessageReceiver.getInstance(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(MessageReceiver.getInstance(), filter);
        }
    }

    /**
     * 语音播报; texts asked for before the speech engine is ready are spoken once it is.
     */
    public void syntheticVoice(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // First call: queue the text and create the engine. The init callback may run before the
        // field is assigned, and onTtsInit then cannot speak; the ttsReady check after
        // construction covers that case.
        if (textToSpeech == null) {
            pendingVoices.add(text);
            ttsReady = false;
            textToSpeech = new TextToSpeech(this, this::onTtsInit);
            if (ttsReady) {
                // the engine answered while being created
                speakPending();
            }
            return;
        }
        if (ttsReady) {
            speak(text);
        } else {
            pendingVoices.add(text);
        }
    }

    /**
     * Success marks the engine ready and speaks the queue if the field is already set; otherwise
     * the check in syntheticVoice does the speaking.
     */
    private void onTtsInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            ttsReady = true;
            if (textToSpeech != null) {
                speakPending();
            }
        } else {
            // no speech engine: drop the texts; the next call tries again
            pendingVoices.clear();
            if (textToSpeech != null) {
                textToSpeech.shutdown();
                textToSpeech = null;
            }
        }
    }

    private void speakPending() {
        // The language is set each time the queue is flushed, before anything in it is spoken.
        textToSpeech.setLanguage(Locale.CHINA);
        for (String pending : pendingVoices) {
            speak(pending);
        }
        pendingVoices.clear();
    }

    private void speak(String text) {
        // The four-argument speak with an utterance id exists from API 21; the id is the text's
        // hash, so equal texts share an id. QUEUE_ADD makes prompts play one after another rather
        // than cutting each other off.
        if (Build.VERSION.SDK_INT >= 21) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, String.valueOf(text.hashCode()));
        } else {
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
        }
    }

    /**
     * 开始定位; each fix goes to {@link LocReceiver}.
     */
    public void startLocService() {
        try {
            // The client is built and configured once, with a 5-second interval and address
            // lookup; later calls only start it again.
            if (locationClient == null) {
                locationClient = new AMapLocationClient(this);
                AMapLocationClientOption option = new AMapLocationClientOption();
                option.setInterval(LOC_INTERVAL);
                option.setNeedAddress(true);
                locationClient.setLocationOption(option);
                locationClient.setLocationListener(LocReceiver.getInstance());
            }
            locationClient.startLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
