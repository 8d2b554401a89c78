/*
 * Keeps a single MQTT connection for a logged-in passenger and rebroadcasts every incoming message
 * inside the app. creatConnect checks its preconditions, builds the per-passenger topic and a new
 * client, installs a callback that forwards payloads under MQTT_MSG, and then doConnect connects
 * and subscribes. A lost or failed connection schedules another creatConnect three seconds later
 * on the handler, while a failed subscribe posts a MqttReconnectEvent on EventBus instead. The
 * isConnecting flag blocks overlapping attempts, and release cancels pending retries and tears the
 * client down.
 */
package com.evterel.component.push;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.entity.MqttReconnectEvent;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.Log;
import com.evterel.component.utils.StringUtils;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;

/**
 * mqtt 连接管理类
 */
public class MqttManager {

    private static String TAG = "MqttManager";

    // 单例模式
    private static MqttManager mInstance;

    // 连接类实例
    private MqttAndroidClient client;

    private MqttConnectOptions conOpt;

    // 定义主题
    private String pullTopic;

    /**
     * Action that MessageReceiver.onReceive checks; both sides must use this same value.
     */
    public static String MQTT_MSG = "com.evterel.component.MQTT_MSG";

    // 设置消息发布和订阅方式 ,QoS等级为2
    private int qos = 2;

    //true则为正在连接中
    private boolean isConnecting = false;

    private RxManager rxManager = new RxManager();

    private MqttManager() {
    }

    /**
     * 单例模式
     *
     * @return MqttManager
     */
    public static MqttManager getInstance() {
        if (mInstance == null) {
            mInstance = new MqttManager();
        }
        return mInstance;
    }

    public static void release() {
        Log.e(TAG, "onRelease");
        // Does nothing if getInstance was never called; the instance itself is kept, so a later
        // creatConnect can reuse it.
        if (mInstance != null)
            mInstance.disConnect();
    }

    /**
     * 客户端连接服务端
     */
    public void creatConnect() {
        // Checks in order: login flag, no attempt in flight, not yet connected, non-empty
        // Config.MQTT_TOPIC; a failing check logs and returns without scheduling a retry.
        boolean isLogin = XApp.getMyPreferences().getBoolean("isLogin", false);
        if (!isLogin) {
            Log.e(TAG, "SP_ISLOGIN");
            return;
        }
        if (isConnecting) {
            Log.e(TAG, "isConnecting");
            return;
        }
        if (isConnected()) {
            Log.e(TAG, "isConnected");
            return;
        }

        if (TextUtils.isEmpty(Config.MQTT_TOPIC)) {
            Log.e(TAG, "MQTT_TOPIC");
            return;
        }
        // The old client's resources are released before the field is replaced by a new client
        // below.
        if (null != client)
            client.unregisterResources();

        Log.e(TAG, "creatConnect");

        // Topic and client id both come from the passenger id, e.g. app key "k" and passenger 42
        // give "/trip/passenger/k/42" and "passenger-42".
        pullTopic = "/trip/passenger/" + EmUtil.getAppKey() + "/" + EmUtil.getPasId();
        String host = "tcp://" + Config.MQTT_HOST + ":" + Config.PORT_TCP;
        String clientId = "passenger-" + EmUtil.getPasId();

        // Options are built once and reused, so the will keeps the topic and credentials in effect
        // on the first connect.
        if (null == conOpt) {
            conOpt = new MqttConnectOptions();
            // 清除缓存
            conOpt.setCleanSession(true);
            conOpt.setUserName(Config.MQTT_USER_NAME);
            conOpt.setPassword(Config.MQTT_PSW.toCharArray());

            // 设置超时时间，单位为秒
            conOpt.setConnectionTimeout(20);

            // 设置会话心跳时间，单位为秒
            conOpt.setKeepAliveInterval(20);

            // The broker publishes this non-retained JSON with the client id on pullTopic if the
            // client drops without disconnecting.
            String message = "{\"terminal_uid\":\"" + clientId + "\"}";
            String topic = pullTopic;
            conOpt.setWill(topic, message.getBytes(), qos, false);
        }

        // 创建连接
        client = new MqttAndroidClient(XApp.getInstance(), host, clientId);

        // 设置回调
        client.setCallback(new MqttCallback() {

            @Override
            public void connectionLost(Throwable cause) {
                Log.e(TAG, "connectionLost");
                // 连接丢失后，一般在这里面进行重连
                postCreateConnect();
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }

            @Override
            public void messageArrived(String topicName, MqttMessage message) {
                // Payload bytes are decoded with the platform default charset.
                final String s = new String(message.getPayload());
                Log.e(TAG, "messageArrived" + s);
                Intent intent = new Intent();
                intent.putExtra("msg", s);
                intent.setAction(MQTT_MSG);
                intent.setPackage(XApp.getInstance().getPackageName());
                // Restricted to this package and read by MessageReceiver through the "msg" extra.
                XApp.getInstance().sendBroadcast(intent);
            }
        });

        // 连接
        doConnect();
    }

    /**
     * Bound to the looper of the thread that creates the manager, so delayed reconnects run there;
     * the callback just consumes plain messages.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return true;
        }
    });

    private void postCreateConnect() {
        // Cleared first so the delayed creatConnect is not turned away by the isConnecting check.
        isConnecting = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                creatConnect();
            }
        }, 3 * 1000);
    }

    /**
     * 建立连接
     */
    private void doConnect() {
        Log.e(TAG, "doConnect ");

        try {
            // Set before connect so a concurrent creatConnect returns early until a listener
            // clears it.
            isConnecting = true;
            client.connect(conOpt, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken arg0) {
                    isConnecting = false;
                    Log.e(TAG, "connectSuccess");
                    try {
                        client.unsubscribe(pullTopic);
                        client.subscribe(pullTopic, qos, null, new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken iMqttToken) {
                                isConnecting = false;
                                Log.e(TAG, "subscribeSuccess");
                            }

                            @Override
                            public void onFailure(IMqttToken iMqttToken, Throwable arg1) {
                                Log.e(TAG, "subscribeFail");
                                // No timed retry here; the event goes to EventBus subscribers, and
                                // isConnecting was already cleared on connect success.
                                sendReconnectEvent();
                            }
                        });
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IMqttToken arg0, Throwable arg1) {
                    Log.e(TAG, "connectFailure   " + arg1.getMessage());
                    postCreateConnect();
                }
            });
        } catch (Exception e) {
            // An exception thrown synchronously by connect leaves isConnecting true, so later
            // creatConnect calls return early until postCreateConnect or disConnect clears it.
            Log.e(TAG, "doConnect exception-->" + e.getMessage());
        }
    }

    private void sendReconnectEvent() {
        EventBus.getDefault().post(new MqttReconnectEvent());
    }

    /**
     * 发布消息
     *
     * @param content 消息内容
     */
    public void publish(String content) {
        // Blank content is ignored, and while disconnected the message is dropped; publishing goes
        // to Config.MQTT_TOPIC, not the subscribed pullTopic.
        if (StringUtils.isBlank(content)) {
            return;
        }
        if (client != null && client.isConnected()) {
            MqttMessage message = new MqttMessage(content.getBytes());
            message.setQos(qos);
            try {
                client.publish(Config.MQTT_TOPIC, message);
                Log.e(TAG, "Publishing msg: " + message);
            } catch (MqttException e) {
                Log.e(TAG, "Publishing msg exception " + e.getMessage());
            }
        }
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    /**
     * 断开连接
     */
    private void disConnect() {
        rxManager.clear();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        isConnecting = false;
        if (client == null) {
            return;
        }
        try {
            client.unregisterResources();
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
            // Nulling the client makes isConnected return false so the next creatConnect builds a
            // fresh client; if disconnect throws, the field keeps the old client.
            client = null;
        } catch (MqttException e) {
            Log.e(TAG, "MqttException");
            e.fillInStackTrace();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException");
            e.fillInStackTrace();
        }
    }
}
