// Stands in for the app's backend server: its data (seed file) and what requests change (passengers, orders).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * In-memory state. {@link #data} is backend/data.json as read: one top-level array or object per
 * kind of seed data (cities, companies, stations, lines, schedules, evaluateTags, ...); modules
 * read their sections with {@link #list(String)} / {@link #section(String)}.
 * Passengers are created at login, orders by the endpoints that create them.
 */
public final class State {

    public static final class Passenger {
        public final long id;
        public final String phone;
        /** The app key the passenger logged in with: part of its push topic. */
        public final String appKey;
        public String token;
        public String name = "";
        /** Saved addresses; each map has at least "type". */
        public final List<Map<String, Object>> addresses = new ArrayList<>();

        Passenger(long id, String phone, String appKey) {
            this.id = id;
            this.phone = phone;
            this.appKey = appKey;
        }
    }

    public static final class Order {
        public final long id;
        public final long passengerId;
        /** special, taxi, cityline, carpool, country, chartered, rental, custom */
        public final String serviceType;
        public int status;
        public boolean paid;
        public boolean cancelled;
        public boolean rated;
        public String rateSign;
        public double score;
        public String memo;
        /** Whatever else the module that created the order keeps on it. */
        public final Map<String, Object> fields = new LinkedHashMap<>();

        Order(long id, long passengerId, String serviceType, int status) {
            this.id = id;
            this.passengerId = passengerId;
            this.serviceType = serviceType;
            this.status = status;
        }
    }

    public final JsonObject data;
    private final Map<Long, Passenger> passengers = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private long nextPassengerId = 1;
    private long nextOrderId = 1001;

    State(JsonObject data) {
        this.data = data;
    }

    /** The array of that name in data.json, or an empty one. */
    public JsonArray list(String name) {
        JsonElement e = data.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The object of that name in data.json, or an empty one. */
    public JsonObject section(String name) {
        JsonElement e = data.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** The company of that id in data.json "companies", or null. */
    public JsonObject company(long id) {
        for (JsonElement e : list("companies")) {
            JsonObject c = e.getAsJsonObject();
            if (c.has("id") && c.get("id").getAsLong() == id) {
                return c;
            }
        }
        return null;
    }

    /** The telephone of that company; "" when there is no such company. */
    public String companyPhone(long companyId) {
        JsonObject c = company(companyId);
        return c == null ? "" : c.get("telephone").getAsString();
    }

    /** Evaluation tags offered for a star grade (data.json "evaluateTags": {"1": [...], ...}). */
    public List<String> evaluateTags(int grade) {
        List<String> tags = new ArrayList<>();
        JsonElement e = section("evaluateTags").get(String.valueOf(grade));
        if (e != null && e.isJsonArray()) {
            for (JsonElement tag : e.getAsJsonArray()) {
                tags.add(tag.getAsString());
            }
        }
        return tags;
    }

    /** The passenger with this phone (created on first login) with a fresh token. */
    public synchronized Passenger login(String phone, String appKey) {
        Passenger p = null;
        for (Passenger known : passengers.values()) {
            if (known.phone.equals(phone)) {
                p = known;
            }
        }
        if (p == null) {
            p = new Passenger(nextPassengerId++, phone, appKey);
            passengers.put(p.id, p);
        }
        p.token = UUID.randomUUID().toString().replace("-", "");
        return p;
    }

    public synchronized Passenger passenger(long id) {
        return passengers.get(id);
    }

    public synchronized Passenger passengerByToken(String token) {
        for (Passenger p : passengers.values()) {
            if (token.equals(p.token)) {
                return p;
            }
        }
        return null;
    }

    public synchronized Order newOrder(long passengerId, String serviceType, int status) {
        Order o = new Order(nextOrderId++, passengerId, serviceType, status);
        orders.put(o.id, o);
        return o;
    }

    public synchronized Order order(long id) {
        return orders.get(id);
    }

    /** The tickets (ticketNumber) of the orders of these ids that are not cancelled and count. */
    int tickets(List<Long> orderIds, Predicate<Order> counts) {
        int tickets = 0;
        for (long id : orderIds) {
            Order o = order(id);
            if (o != null && !o.cancelled && counts.test(o)) {
                tickets += (int) Json.number(o.fields.get("ticketNumber"));
            }
        }
        return tickets;
    }

    public synchronized List<Order> orders(long passengerId) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.passengerId == passengerId) {
                list.add(o);
            }
        }
        return list;
    }
}
