// Stands in for the app's backend server (the api/v1/... services under Config.HOST) on 127.0.0.1.
package backend;

import com.evterel.component.network.ErrCode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The backend stand-in: an HTTP server with a route table, the in-memory {@link State} and the
 * {@link Mqtt} side. Settings: system property {@code backend.port} (default 0 = any free port)
 * and {@code mqtt.port} (the broker's port, default 1883).
 * <p>
 * Each app service gets one class that adds its routes in {@code register(Backend)}; the classes
 * are listed in {@link #ENDPOINTS}.
 */
public final class Backend {

    /**
     * One entry per app service interface (XxxServiceEndpoints::register), plus the MQTT
     * connections API.
     */
    private static final List<Consumer<Backend>> ENDPOINTS = Arrays.asList(
            ApiServiceEndpoints::register,
            CommonServiceEndpoints::register,
            PersenalServiceEndpoints::register,
            ZhuancheServiceEndpoints::register,
            CitylineServiceEndpoints::register,
            PincheServiceEndpoints::register,
            BusServiceEndpoints::register,
            DzbusServiceEndpoints::register,
            Mqtt::register);

    /** Answers one request: returns the reply object (serialized to JSON) or throws {@link ApiError}. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** A reply with an error code (from ErrCode) instead of a result. */
    public static final class ApiError extends RuntimeException {
        public final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = split(pattern);
            this.handler = handler;
        }

        /** Path params by name if the path matches, else null. */
        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals("*") && !this.method.equalsIgnoreCase(method)) {
                return null;
            }
            if (path.length != segments.length) {
                return null;
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < path.length; i++) {
                String s = segments[i];
                if (s.startsWith("{") && s.endsWith("}")) {
                    params.put(s.substring(1, s.length() - 1), path[i]);
                } else if (!s.equals(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    public static final Gson GSON = new GsonBuilder().create();

    private final List<Route> routes = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    /** What each endpoints class keeps beyond {@link State}, by its data class. */
    private final Map<Class<?>, Object> data = new HashMap<>();
    private final State state;
    private final Mqtt mqtt;
    private final Crypto crypto;
    private HttpServer server;

    public Backend() {
        state = new State(Json.read("data.json"));
        crypto = new Crypto();
        mqtt = new Mqtt(this, Integer.getInteger("mqtt.port", 1883));
        for (Consumer<Backend> endpoints : ENDPOINTS) {
            endpoints.accept(this);
        }
    }

    /** Binds 127.0.0.1 on the {@code backend.port} setting and connects to the broker. */
    public Backend start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger("backend.port", 0)), 0);
        server.createContext("/", this::serve);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        mqtt.connect();
        return this;
    }

    public void stop() {
        mqtt.close();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Base URL for Config.HOST, e.g. http://127.0.0.1:PORT/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public State state() {
        return state;
    }

    public Mqtt mqtt() {
        return mqtt;
    }

    Crypto crypto() {
        return crypto;
    }

    /** The data of that class this backend keeps for an endpoints class: made by create on first use. */
    <T> T data(Class<T> type, Supplier<T> create) {
        synchronized (data) {
            Object d = data.get(type);
            if (d == null) {
                d = create.get();
                data.put(type, d);
            }
            return type.cast(d);
        }
    }

    /**
     * Adds (or replaces) a route. {@code method} is GET, POST, ... or "*"; {@code pattern} is the
     * path as the app's service annotation writes it, with {name} for path params.
     */
    public synchronized void route(String method, String pattern, Handler handler) {
        Route route = new Route(method, pattern, handler);
        routes.removeIf(r -> r.method.equals(route.method) && Arrays.equals(r.segments, route.segments));
        routes.add(route);
    }

    /** Every request received so far, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The latest request to this path (leading slash optional), or null. */
    public synchronized Request lastRequest(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(p)) {
                return requests.get(i);
            }
        }
        return null;
    }

    /**
     * What the dispatch side does when a driver accepts, arrives, starts or ends: the order takes
     * the status and its passenger gets the statusChange push on its topic.
     */
    public void advance(long orderId, int status) {
        State.Order order = state.order(orderId);
        if (order == null) {
            throw new IllegalArgumentException("no order " + orderId);
        }
        order.status = status;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("orderId", order.id);
        data.put("status", status);
        data.put("serviceType", order.serviceType);
        mqtt.push(state.passenger(order.passengerId), "statusChange", data);
    }

    // ---- replies ----

    /** Success envelope: {"code":1,"message":"success","data":data} */
    public static Map<String, Object> ok(Object data) {
        return reply(1, "success", data);
    }

    /** Success envelope with a total for paged lists. */
    public static Map<String, Object> ok(Object data, int total) {
        Map<String, Object> reply = ok(data);
        reply.put("total", total);
        return reply;
    }

    public static Map<String, Object> reply(int code, String message, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("message", message);
        reply.put("data", data);
        return reply;
    }

    /** Throw this for wrong input: the reply carries the app's error code. */
    public static ApiError error(ErrCode err) {
        return new ApiError(err.getCode(), err.getMsg());
    }

    // ---- serving ----

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String[] segments = split(path);
            Route route = null;
            Map<String, String> pathParams = null;
            synchronized (this) {
                for (Route r : routes) { // the matching route with the fewest path params wins
                    Map<String, String> params = r.match(exchange.getRequestMethod(), segments);
                    if (params != null && (route == null || params.size() < pathParams.size())) {
                        route = r;
                        pathParams = params;
                    }
                }
            }
            Request request = new Request(this, exchange, String.join("/", segments), pathParams);
            synchronized (this) {
                requests.add(request);
            }
            if (route == null) {
                System.err.println("backend: no route for " + exchange.getRequestMethod() + " " + path);
                status = 404;
                reply = reply(404, "no route " + path, null);
            } else {
                try {
                    request.decode();
                    reply = route.handler.handle(request);
                } catch (ApiError e) {
                    reply = reply(e.code, e.getMessage(), null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = reply(500, String.valueOf(e), null);
        }
        byte[] body = reply instanceof byte[] ? (byte[]) reply
                : (reply instanceof String ? (String) reply : GSON.toJson(reply)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                reply instanceof byte[] ? "image/png" : "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String[] split(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        return p.isEmpty() ? new String[0] : p.split("/");
    }
}
