package testsupport;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import android.location.Location;
import android.location.LocationManager;

import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.entity.EmLoc;
import com.evterel.component.utils.EmUtil;
import com.google.gson.Gson;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import backend.Backend;
import backend.Mqtt;
import backend.State;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the host gives the app in a test: the backend stand-in and the mosquitto broker (each
 * started once), Config.HOST pointed at the stand-in, and the paho MqttService binding. Call
 * {@link #start()} in @Before, after Robolectric has created the application.
 */
public final class TestHost {

    private static Backend backend;

    private TestHost() {
    }

    public static synchronized Backend start() {
        try {
            startBroker();
            if (backend == null) {
                backend = new Backend().start();
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        Config.HOST = backend.url();
        freshProcess();
        bindMqttService();
        return backend;
    }

    /**
     * A passenger signed in as the login screen leaves one (the prefs IdentifyCodeActivity writes),
     * in the stand-in's first company, with pay channels on.
     */
    public static State.Passenger login(String phone) {
        State.Passenger passenger = start().state().login(phone, Config.APP_KEY);
        XApp.getEditor().putLong("driverId", passenger.id).putBoolean("isLogin", true)
                .putString("sp_token", passenger.token).putString("passenger_name", passenger.name)
                .putString("passenger_phone", phone)
                .putBoolean("SP_PAY_ZFB", true).putBoolean("SP_PAY_WX", true).putBoolean("SP_PAY_BALANCE", true)
                .putString("SP_COMPANY_INFO", backend.state().list("companies").get(0).toString()).commit();
        return passenger;
    }

    /** The device stands at lat/lng in city (cityCode): the location source and the app's last fix agree. */
    public static void locate(double lat, double lng, String city, String cityCode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(location);
        EmLoc loc = new EmLoc();
        loc.latitude = lat;
        loc.longitude = lng;
        loc.city = city;
        loc.cityCode = cityCode;
        XApp.getEditor().putString(EmUtil.SP_LAST_LOC, new Gson().toJson(loc)).commit();
    }

    /**
     * The MQTT config answer taken into Config as HomePresenter.getMqttConfig does, then the
     * app's own connect; returns once the broker has the passenger's client subscribed.
     */
    public static void connectPush() {
        com.evterel.component.entity.MqttConfig c = com.evterel.component.network.ApiManager.getInstance()
                .createApi(Config.HOST, com.evterel.common.CommonService.class).getConfig()
                .map(new com.evterel.component.network.HttpResultFunc2<com.evterel.component.entity.MqttConfig>())
                .toBlocking().first();
        Config.MQTT_USER_NAME = c.userName;
        Config.MQTT_PSW = c.password;
        Config.MQTT_HOST = c.broker;
        Config.PORT_HTTP = c.portHttp;
        Config.PORT_TCP = c.portTcp;
        Config.MQTT_TOPIC = c.topic;
        Config.ACK_TOPIC = c.ackTopic;
        Config.MQTT_CONNECTION_URL = c.connectionsUrl;
        Config.MQTT_CLIENT_ID = c.clientId;
        com.evterel.component.push.MqttManager.release();
        com.evterel.component.push.MqttManager.getInstance().creatConnect();
        waitFor(() -> backend.mqtt().isSubscribed(c.clientId));
    }

    /** Lets the main looper and the app's background requests run until done() holds (at most 10 s). */
    public static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        RuntimeException last = null;
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                if (done.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) { // a view that is not there yet
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s", last);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Each test's app is a new process, as on a device: the singletons (push observers, event bus,
     * activity stack) forget the screens that the last test left open, and its MQTT client.
     */
    private static void freshProcess() {
        try {
            java.lang.reflect.Field observers = com.evterel.component.push.MessageReceiver.class
                    .getDeclaredField("observers");
            observers.setAccessible(true);
            observers.set(null, null);
            java.lang.reflect.Field mqtt = com.evterel.component.push.MqttManager.class
                    .getDeclaredField("mInstance");
            mqtt.setAccessible(true);
            if (mqtt.get(null) != null) {
                try {
                    com.evterel.component.push.MqttManager.release();
                } catch (RuntimeException e) {
                    // the last test's client may already be gone with its app
                }
            }
            mqtt.set(null, null);
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            java.lang.reflect.Field screens = com.evterel.component.app.ActManager.class.getDeclaredField("activities");
            screens.setAccessible(true);
            ((java.util.List<?>) screens.get(com.evterel.component.app.ActManager.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes every screen a test left open (pause, stop, destroy, as leaving them would), so that
     * their polls stop before the next test's app starts. Called from each test class's @After.
     */
    public static void closeScreens() {
        android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        for (android.app.Activity screen : new java.util.ArrayList<>(openScreens())) {
            if (screen.isDestroyed()) {
                continue;
            }
            for (java.util.function.Consumer<android.app.Activity> step : java.util.Arrays.<java.util.function.Consumer<android.app.Activity>>asList(
                    in::callActivityOnPause, in::callActivityOnStop, in::callActivityOnDestroy)) {
                try {
                    step.accept(screen);
                } catch (RuntimeException e) {
                    // a step the test already took
                }
            }
        }
        openScreens().clear();
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<android.app.Activity> openScreens() {
        try {
            java.lang.reflect.Field screens = com.evterel.component.app.ActManager.class.getDeclaredField("activities");
            screens.setAccessible(true);
            return (java.util.List<android.app.Activity>) screens.get(com.evterel.component.app.ActManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** mosquitto on 127.0.0.1, unless the mqtt.port setting names one that is listening. */
    private static void startBroker() throws IOException, InterruptedException {
        Integer given = Integer.getInteger("mqtt.port");
        if (given != null && listening(given)) {
            return;
        }
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path dir = Files.createTempDirectory("mosquitto");
        Path conf = dir.resolve("mosquitto.conf");
        Files.write(conf, Mqtt.brokerConfig(port).getBytes(StandardCharsets.UTF_8));
        String exe = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        Process broker = new ProcessBuilder(exe, "-c", conf.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("mosquitto.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        for (int i = 0; i < 100 && !listening(port); i++) {
            Thread.sleep(50);
        }
        if (!listening(port)) {
            throw new IllegalStateException("mosquitto did not start, see " + dir.resolve("mosquitto.log"));
        }
        System.setProperty("mqtt.port", String.valueOf(port));
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The host's part of MqttAndroidClient's bindService: the MqttService binder. */
    private static void bindMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MqttService.class);
        IBinder binder = Robolectric.buildService(MqttService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, MqttService.class), binder);
    }
}
