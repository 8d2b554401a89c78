// Stands in for the app's backend server: its MQTT side (push sender, broker config and connections API) on the local broker.
package backend;

import com.evterel.component.network.ErrCode;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A paho client of the stand-in on the broker at 127.0.0.1:{@code mqtt.port}. It publishes pushes
 * on the passenger's topic /trip/passenger/APPKEY/PASID and follows the broker's log topics to know
 * which clients are subscribed; for that the broker runs with {@link #brokerConfig(int)}.
 */
public final class Mqtt {

    /** The connections API: its URL (connectionsUrl) is the stand-in's own choice. */
    static final String CONNECTIONS_PATH = "mqtt/connections/";

    private static final Pattern SUBSCRIBE = Pattern.compile("^\\d+: (\\S+) \\d (\\S+)$");
    private static final Pattern UNSUBSCRIBE = Pattern.compile("^\\d+: (\\S+) (\\S+)$");
    private static final Pattern GONE = Pattern.compile("^\\d+: (?:Client|Socket error on client) (\\S+?),? .*(?:disconnect|closed|timeout).*$");

    private final Backend backend;
    private final int port;
    /** clientId → the topic it subscribed to */
    private final Map<String, String> subscribed = new ConcurrentHashMap<>();
    private MqttClient client;

    Mqtt(Backend backend, int port) {
        this.backend = backend;
        this.port = port;
    }

    static void register(Backend b) {
        b.route("*", CONNECTIONS_PATH + "{clientId}", b.mqtt()::connections);
    }

    /**
     * mosquitto.conf for the broker the app and the stand-in use: 127.0.0.1 only, and its
     * subscribe/connection log published on $SYS/broker/log/... for the stand-in to follow.
     */
    public static String brokerConfig(int port) {
        return "listener " + port + " 127.0.0.1\n"
                + "allow_anonymous true\n"
                + "persistence false\n"
                + "log_dest topic\n"
                + "log_type subscribe\n"
                + "log_type unsubscribe\n"
                + "log_type notice\n";
    }

    public int port() {
        return port;
    }

    /** Connects (if not yet connected); a broker that is not up yet is tried again on next use. */
    synchronized boolean connect() {
        if (client != null && client.isConnected()) {
            return true;
        }
        try {
            client = new MqttClient("tcp://127.0.0.1:" + port, "backend-" + System.nanoTime(), new MemoryPersistence());
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    System.err.println("backend: broker connection lost: " + cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    onBrokerLog(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            client.connect(options);
            client.subscribe(new String[]{"$SYS/broker/log/M/subscribe", "$SYS/broker/log/M/unsubscribe",
                    "$SYS/broker/log/N"}, new int[]{0, 0, 0});
            return true;
        } catch (MqttException e) {
            System.err.println("backend: no broker on 127.0.0.1:" + port + ": " + e);
            return false;
        }
    }

    synchronized void close() {
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        } catch (MqttException ignored) {
            // closing anyway
        }
    }

    private void onBrokerLog(String topic, String line) {
        Matcher m;
        if (topic.endsWith("/M/subscribe") && (m = SUBSCRIBE.matcher(line)).matches()) {
            subscribed.put(m.group(1), m.group(2));
        } else if (topic.endsWith("/M/unsubscribe") && (m = UNSUBSCRIBE.matcher(line)).matches()) {
            subscribed.remove(m.group(1), m.group(2));
        } else if (topic.endsWith("/N") && (m = GONE.matcher(line)).matches()) {
            subscribed.remove(m.group(1));
        }
    }

    /** Whether the broker has seen this client subscribe (and not leave since). */
    public boolean isSubscribed(String clientId) {
        return subscribed.containsKey(clientId);
    }

    public static String topic(State.Passenger p) {
        return "/trip/passenger/" + p.appKey + "/" + p.id;
    }

    public static String clientId(State.Passenger p) {
        return "passenger-" + p.id;
    }

    /** Publishes {"msg":msg,"data":data} on the passenger's topic (QoS 2), as the app's MessageReceiver reads it. */
    public void push(State.Passenger p, String msg, Object data) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("msg", msg);
        payload.put("data", data);
        publish(topic(p), Backend.GSON.toJson(payload));
    }

    public synchronized void publish(String topic, String payload) {
        if (!connect()) {
            throw new IllegalStateException("no broker on 127.0.0.1:" + port);
        }
        try {
            MqttMessage message = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
            message.setQos(2);
            client.publish(topic, message);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The MQTT config answer for the calling passenger (the app's MqttConfig): the local broker,
     * the passenger's clientId and the connections URL. For the route of the service that asks.
     */
    public Object config(Request request) {
        State.Passenger p = request.requireCaller();
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("userName", clientId(p));
        config.put("password", p.token);
        config.put("clientId", clientId(p));
        config.put("broker", "127.0.0.1");
        config.put("topic", "/trip/server/" + p.appKey);
        config.put("ackTopic", "/trip/ack/" + p.appKey);
        config.put("portTcp", port);
        config.put("portHttp", 0);
        config.put("connectionsUrl", backend.url() + CONNECTIONS_PATH);
        return Backend.ok(config);
    }

    /** The connections answer (success code 0): this client's subscription, or an empty list. */
    Object connections(Request request) {
        String clientId = request.pathParam("clientId");
        if (!clientId.startsWith("passenger-")) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        connect();
        List<Map<String, Object>> list = new ArrayList<>();
        // a client that is still setting up its connection gets a few seconds to subscribe
        for (int i = 0; i < 50 && !subscribed.containsKey(clientId); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        String topic = subscribed.get(clientId);
        if (topic != null) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("clientId", clientId);
            c.put("topic", topic);
            list.add(c);
        }
        return Backend.reply(0, "success", list);
    }
}
