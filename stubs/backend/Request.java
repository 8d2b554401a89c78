// Stands in for the app's backend server: one request as the app sent it, and its decoded values.
package backend;

import com.evterel.component.network.ErrCode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Parameter names come in clear, values URL-encoded and encrypted (EncApi, or RSA when the header
 * {@code type: rsa} is set); path params in clear. Headers {@code appKey} and {@code token}
 * identify the caller.
 */
public final class Request {

    private final Backend backend;
    public final String method;
    /** Path without the leading slash, e.g. api/v1/system/article/evaluate/byOrderId/7 */
    public final String path;
    public final Map<String, String> pathParams;
    public final Map<String, List<String>> headers;
    public final byte[] body;
    /** Query and form values exactly as they came over the wire (still URL-encoded). */
    public final Map<String, String> rawParams = new LinkedHashMap<>();
    /** The same values URL-decoded and decrypted. */
    public final Map<String, String> params = new LinkedHashMap<>();

    Request(Backend backend, HttpExchange exchange, String path, Map<String, String> pathParams) throws IOException {
        this.backend = backend;
        this.method = exchange.getRequestMethod();
        this.path = path;
        this.pathParams = pathParams == null ? Collections.<String, String>emptyMap() : pathParams;
        this.headers = new LinkedHashMap<>(exchange.getRequestHeaders());
        this.body = readAll(exchange.getRequestBody());
        addRaw(exchange.getRequestURI().getRawQuery());
        String contentType = header("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            addRaw(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** URL-decodes and decrypts every value; a value that does not decrypt is wrong input. */
    void decode() {
        boolean rsa = isRsa();
        for (Map.Entry<String, String> e : rawParams.entrySet()) {
            try {
                String value = URLDecoder.decode(e.getValue(), "UTF-8");
                params.put(e.getKey(), rsa ? backend.crypto().rsaDecrypt(value) : backend.crypto().aesDecrypt(value));
            } catch (Exception ex) {
                throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(),
                        "cannot read parameter " + e.getKey() + ": " + ex);
            }
        }
    }

    public boolean isRsa() {
        return "rsa".equals(header("type"));
    }

    public String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    public String appKey() {
        return header("appKey");
    }

    public String token() {
        return header("token");
    }

    /** The logged-in passenger whose token came with the request, or null. */
    public State.Passenger caller() {
        String token = token();
        return token == null ? null : backend.state().passengerByToken(token);
    }

    /** The caller; no valid token is wrong input. */
    public State.Passenger requireCaller() {
        State.Passenger p = caller();
        if (p == null) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        return p;
    }

    /** The caller's order of that id: none is ORDER_IS_NULL, another passenger's is wrong input. */
    public State.Order callerOrder(long orderId) {
        return callerOrder(orderId, o -> true);
    }

    /**
     * The caller's order of that id and kind: none (or one of another kind) is ORDER_IS_NULL,
     * another passenger's is wrong input.
     */
    public State.Order callerOrder(long orderId, Predicate<State.Order> kind) {
        State.Passenger caller = requireCaller();
        State.Order order = backend.state().order(orderId);
        if (order == null || !kind.test(order)) {
            throw Backend.error(ErrCode.ORDER_IS_NULL_ERR);
        }
        if (order.passengerId != caller.id) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        return order;
    }

    /** The caller, who must be the passenger of that id (as the request names it); else wrong input. */
    public State.Passenger requireCaller(long passengerId) {
        State.Passenger p = requireCaller();
        if (p.id != passengerId) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        return p;
    }

    /** A decrypted query/form value, or null when absent. */
    public String param(String name) {
        return params.get(name);
    }

    public String pathParam(String name) {
        return pathParams.get(name);
    }

    public long longParam(String name) {
        return parse(param(name), Long::parseLong);
    }

    public int intParam(String name) {
        return parse(param(name), Integer::parseInt);
    }

    public double doubleParam(String name) {
        return parse(param(name), Double::parseDouble);
    }

    public long longPath(String name) {
        return parse(pathParam(name), Long::parseLong);
    }

    /** A missing or malformed number is wrong input. */
    private static <T> T parse(String value, Function<String, T> parser) {
        try {
            return parser.apply(value);
        } catch (RuntimeException e) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
    }

    private void addRaw(String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            try {
                name = URLDecoder.decode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            rawParams.put(name, eq < 0 ? "" : pair.substring(eq + 1));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return method + " /" + path + " " + rawParams;
    }
}
