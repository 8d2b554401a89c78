// Stands in for the app's backend server: what the carpool and custom bus sides both keep (seed file, orders, drivers).
package backend;

import com.evterel.component.network.ErrCode;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Json.byId;
import static backend.Json.objects;
import static backend.Json.string;

/**
 * The data of a side read from its seed file, whose "drivers" (id, position, names) are that
 * side's drivers: the orders created there and where the drivers are.
 */
abstract class SeedData {

    /** The seed file as read; tests may change it (schedules, seats, settings) before the screens ask. */
    public final JsonObject json;
    /** Ids of the orders created here. */
    final List<Long> orderIds = new ArrayList<>();
    /** Driver positions by driver id: latitude, longitude, bearing. */
    private final Map<Long, double[]> driverLocs = new LinkedHashMap<>();

    SeedData(JsonObject json) {
        this.json = json;
        for (JsonObject driver : objects(json, "drivers")) {
            driverLocs.put(driver.get("id").getAsLong(), new double[]{driver.get("latitude").getAsDouble(),
                    driver.get("longitude").getAsDouble(), driver.get("bearing").getAsDouble()});
        }
    }

    /** Puts the driver at a position (what the driver's app reports). */
    public synchronized void moveDriver(long driverId, double latitude, double longitude, float bearing) {
        driverLocs.put(driverId, new double[]{latitude, longitude, bearing});
    }

    synchronized double[] driverLoc(long driverId) {
        return driverLocs.get(driverId);
    }

    int setting(String name) {
        return json.get(name).getAsInt();
    }

    /** Where the driver is (driver/location); an unknown driver is wrong input. */
    Object driverLocation(Request r) {
        double[] loc = driverLoc(r.longParam("driverId"));
        if (loc == null) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("latitude", loc[0]);
        m.put("longitude", loc[1]);
        m.put("bearing", loc[2]);
        return Backend.ok(m);
    }

    /** The driver's id, name and phone (driver/info); an unknown driver is wrong input. */
    Object driverInfo(Request r) {
        JsonObject driver = byId(json, "drivers", r.longParam("driverId"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", driver.get("id").getAsLong());
        m.put("name", string(driver, "driverNickName"));
        m.put("phone", string(driver, "driverPhone"));
        return Backend.ok(m);
    }
}
