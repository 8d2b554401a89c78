// Stands in for the app's backend server: the JSON helpers its endpoints share (seed files, fields, numbers).
package backend;

import com.evterel.component.network.ErrCode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private static final Type MAP = new TypeToken<Map<String, Object>>() {
    }.getType();

    private Json() {
    }

    /** backend/NAME (a seed file) from the class path. */
    static JsonObject read(String name) {
        try (InputStream in = Backend.class.getResourceAsStream("/backend/" + name)) {
            if (in == null) {
                throw new IllegalStateException("backend/" + name + " is not on the class path");
            }
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A value (a map, a JSON object) as a new map, through JSON: numbers come out as doubles. */
    static Map<String, Object> map(Object value) {
        return Backend.GSON.fromJson(Backend.GSON.toJsonTree(value), MAP);
    }

    /** The objects of the array of that name; none when there is no such array. */
    static List<JsonObject> objects(JsonObject parent, String name) {
        List<JsonObject> list = new ArrayList<>();
        JsonElement e = parent.get(name);
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : (JsonArray) e) {
                list.add(item.getAsJsonObject());
            }
        }
        return list;
    }

    /** The item of that id in the array of that name; an unknown id is wrong input. */
    static JsonObject byId(JsonObject json, String name, long id) {
        for (JsonObject o : objects(json, name)) {
            if (o.get("id").getAsLong() == id) {
                return o;
            }
        }
        throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
    }

    /** The pickup (type 1) and destination (type 3) of the app's orderAddress JSON, else null. */
    static List<Map<String, Object>> addresses(String json) {
        if (json == null) {
            return null;
        }
        try {
            JsonArray array = Backend.GSON.fromJson(json, JsonArray.class);
            List<Map<String, Object>> list = new ArrayList<>();
            boolean start = false;
            boolean end = false;
            for (JsonElement e : array) {
                JsonObject o = e.getAsJsonObject();
                int type = o.get("type").getAsInt();
                Map<String, Object> loc = new LinkedHashMap<>();
                loc.put("latitude", o.get("latitude").getAsDouble());
                loc.put("longitude", o.get("longitude").getAsDouble());
                loc.put("type", type);
                loc.put("address", o.has("address") && !o.get("address").isJsonNull() ? o.get("address").getAsString() : "");
                list.add(loc);
                start |= type == 1;
                end |= type == 3;
            }
            return start && end ? list : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A field as a string; "" when absent or null. */
    static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A number kept in an order's fields; 0 for anything else. */
    static double number(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }

    /** Rounded to the cent. */
    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }
}
