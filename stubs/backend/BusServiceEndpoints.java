// Stands in for the app's backend server: the endpoints of com.garvoza.bus.BusService (coach bus, 客运班车).
package backend;

import com.evterel.component.network.ErrCode;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import static backend.Json.number;
import static backend.Json.round;
import static backend.Times.format;
import static backend.Times.parseDay;

/**
 * Coach bus: stations, lines that pass a list of stations in order, and schedules (runs) of a line
 * that leave every day at their time, from backend/bus.json, read into {@link Data} once per
 * backend; tests may change it (times, seats, the station a run passed last) before opening the
 * screens. A run is listed between two stations of its line (boarding before alighting) while it
 * is on sale: seats left on that day and its sales stop (departure less the line's
 * stopSaleMinutes) not passed. Booking takes today's run.
 * <p>
 * Orders are {@link State} orders of service type "country" (order type "country"). Status: 1
 * unpaid, 5 paid, 10 on the way, 15 finished, 30 cancelled. Paying and cancelling are the common
 * pay/cancel endpoints: they set {@code paid} / {@code cancelled}, and the next query here moves
 * the status on (5, 30); {@link Backend#advance} moves an order to 10; finishTrip makes it 15.
 * <p>
 * POST {@link #SAVE} and GET {@link #QUERY_ONE} are also declared by the dzbus module's
 * BusService (its orders have order type "custom"); {@link #owns(Backend, Request)} tells the
 * requests of this module apart.
 */
public final class BusServiceEndpoints {

    public static final String SERVICE_TYPE = "country";
    public static final String ORDER_TYPE = "country";

    public static final String SAVE = "api/v1/bus/country/passenger/order/save";
    public static final String QUERY_ONE = "api/v1/bus/country/passenger/order/queryOne";

    public static final int STATUS_UNPAID = 1;
    public static final int STATUS_PAID = 5;
    public static final int STATUS_RUNNING = 10;
    public static final int STATUS_FINISHED = 15;
    public static final int STATUS_CANCELLED = 30;

    private static final Pattern PHONE = Pattern.compile("1\\d{10}");

    /** A station (the keys are the app's). */
    public static final class Station {
        public long id;
        public String name;
        public double latitude;
        public double longitude;
    }

    /** A line through its stations in order; sales stop stopSaleMinutes before departure. */
    public static final class Line {
        public long id;
        public String name;
        public List<Long> stationIds = new ArrayList<>();
        public double ticket;
        public int stopSaleMinutes;
    }

    /** A run of a line leaving every day at time (HH:mm); lastStationId is where the bus is (0: not left). */
    public static final class Schedule {
        public long id;
        public long lineId;
        public String time;
        public int seats;
        public long lastStationId;
    }

    /** Coach bus data of one backend. */
    public static final class Data {
        public final List<Station> stations = new ArrayList<>();
        public final List<Line> lines = new ArrayList<>();
        public final List<Schedule> schedules = new ArrayList<>();
        /** The driver fields every order gets. */
        public final Map<String, Object> driver = new LinkedHashMap<>();
        /** Ids of the orders created here. */
        final List<Long> orderIds = new ArrayList<>();

        public synchronized Station station(long id) {
            for (Station s : stations) {
                if (s.id == id) {
                    return s;
                }
            }
            return null;
        }

        public synchronized Line line(long id) {
            for (Line l : lines) {
                if (l.id == id) {
                    return l;
                }
            }
            return null;
        }

        public synchronized Schedule schedule(long id) {
            for (Schedule s : schedules) {
                if (s.id == id) {
                    return s;
                }
            }
            return null;
        }
    }

    private BusServiceEndpoints() {
    }

    /** The coach bus data of this backend. */
    public static Data data(Backend b) {
        return b.data(Data.class, BusServiceEndpoints::read);
    }

    static void register(Backend b) {
        Data d = data(b);
        b.route("GET", "api/v1/bus/country/passenger/station/listByRsa", r -> stations(d));
        b.route("GET", "api/v1/bus/country/passenger/schedule/query", r -> query(b, d, r));
        b.route("GET", "api/v1/bus/country/passenger/schedule/{id}", r -> detail(d, r));
        b.route("POST", SAVE, r -> save(b, r));
        b.route("GET", QUERY_ONE, r -> queryOne(b, r));
        b.route("POST", "api/v1/bus/country/passenger/order/finish", r -> finish(b, r));
    }

    /**
     * Whether a request to {@link #SAVE} or {@link #QUERY_ONE} is this module's: a save with order
     * type "country", a query of an order created here.
     */
    public static boolean owns(Backend b, Request r) {
        if (r.path.equals(SAVE)) {
            return ORDER_TYPE.equals(r.param("orderType"));
        }
        if (r.path.equals(QUERY_ONE)) {
            Data d = data(b);
            String id = r.param("orderId");
            synchronized (d) {
                try {
                    return id != null && d.orderIds.contains(Long.parseLong(id));
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        return false;
    }

    // ---- stations and runs ----

    /** Every station. */
    private static Object stations(Data d) {
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (d) {
            for (Station s : d.stations) {
                list.add(stationJson(s));
            }
        }
        return Backend.ok(list, list.size());
    }

    private static Map<String, Object> stationJson(Station s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("name", s.name);
        m.put("latitude", s.latitude);
        m.put("longitude", s.longitude);
        return m;
    }

    /** The runs on sale between two stations on the day (yyyy-MM-dd), by departure, a page of size. */
    private static Object query(Backend b, Data d, Request r) {
        long startId = r.longParam("startStationId");
        long endId = r.longParam("endStationId");
        int page = r.intParam("page");
        int size = r.intParam("size");
        String day = r.param("day");
        if (parseDay(day) == null || page < 1 || size < 1) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        List<Schedule> runs = new ArrayList<>();
        synchronized (d) {
            for (Schedule s : d.schedules) {
                Line line = d.line(s.lineId);
                if (line != null && serves(line, startId, endId) && onSale(line, s, day)
                        && seatsLeft(b, s, day) > 0) {
                    runs.add(s);
                }
            }
            runs.sort((x, y) -> x.time.compareTo(y.time));
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = (page - 1) * size; i < runs.size() && i < page * size; i++) {
                list.add(banciJson(d, runs.get(i)));
            }
            return Backend.ok(list, runs.size());
        }
    }

    /** One run with its line's stations and where the bus is now. */
    private static Object detail(Data d, Request r) {
        long id = r.longPath("id");
        synchronized (d) {
            Schedule s = d.schedule(id);
            if (s == null || d.line(s.lineId) == null) {
                throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
            }
            return Backend.ok(banciJson(d, s));
        }
    }

    /** A run as the app's BanciInfo reads it. */
    private static Map<String, Object> banciJson(Data d, Schedule s) {
        Line line = d.line(s.lineId);
        List<Map<String, Object>> stations = new ArrayList<>();
        for (long stationId : line.stationIds) {
            Station st = d.station(stationId);
            if (st != null) {
                stations.add(stationJson(st));
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("lineName", runName(line, s));
        m.put("lastStationId", s.lastStationId);
        m.put("stationVos", stations);
        m.put("ticket", line.ticket);
        return m;
    }

    private static String runName(Line line, Schedule s) {
        return line.name + " " + s.time;
    }

    // ---- orders ----

    /**
     * Books ticketNumber seats of today's run between the two stations for the caller (status 1,
     * unpaid) and answers the order id. Refused: stations not on the run's line in that order, a
     * passenger phone that is not a mobile number, a run past its sales stop, more seats than are
     * left.
     */
    public static Object save(Backend b, Request r) {
        Data d = data(b);
        State.Passenger caller = r.requireCaller();
        long startId = r.longParam("startStationId");
        long endId = r.longParam("endStationId");
        long scheduleId = r.longParam("scheduleId");
        long lineId = r.longParam("lineId");
        int tickets = r.intParam("ticketNumber");
        String phone = r.param("passengerPhone");
        if (!ORDER_TYPE.equals(r.param("orderType")) || tickets < 1) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        State.Order order;
        synchronized (d) {
            Schedule s = d.schedule(scheduleId);
            Line line = s == null ? null : d.line(s.lineId);
            if (line == null || !serves(line, startId, endId)) {
                throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
            }
            if (phone == null || !PHONE.matcher(phone.trim()).matches()) {
                throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "乘客手机号不正确");
            }
            String day = format("yyyy-MM-dd", System.currentTimeMillis());
            if (!onSale(line, s, day)) {
                throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "该班次已停止售票");
            }
            if (tickets > seatsLeft(b, s, day)) {
                throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "余票不足");
            }
            double total = round(line.ticket * tickets);
            order = b.state().newOrder(caller.id, SERVICE_TYPE, STATUS_UNPAID);
            d.orderIds.add(order.id);
            synchronized (order) {
                Map<String, Object> f = order.fields;
                f.put("orderNo", "CB" + order.id);
                f.put("orderType", ORDER_TYPE);
                f.put("created", System.currentTimeMillis() / 1000);
                f.put("bookTime", departure(s, day) / 1000);
                f.put("day", day);
                f.put("scheduleId", scheduleId);
                f.put("lineId", lineId);
                f.put("lineName", runName(line, s));
                f.put("startStationId", startId);
                f.put("endStationId", endId);
                f.put("startStationName", d.station(startId).name);
                f.put("endStationName", d.station(endId).name);
                f.put("ticketNumber", tickets);
                f.put("passengerPhone", phone.trim());
                f.put("channelAlias", r.param("channelAlias"));
                f.put("money", total);
                Map<String, Object> fee = new LinkedHashMap<>();
                fee.put("budgetFee", total);
                fee.put("totalFee", total);
                fee.put("shouldPay", total);
                fee.put("realPay", 0.0);
                f.put("orderFee", fee);
                f.putAll(Json.map(d.driver));
            }
        }
        return Backend.ok(order.id);
    }

    /** The caller's coach order, brought up to date (status, pay type). */
    public static Object queryOne(Backend b, Request r) {
        State.Order order = own(r, r.longParam("orderId"));
        synchronized (order) {
            update(order);
            return Backend.ok(PersenalServiceEndpoints.orderJson(order));
        }
    }

    /** Ends the caller's trip of a paid or running order (status 15). */
    private static Object finish(Backend b, Request r) {
        State.Order order = own(r, r.longParam("orderId"));
        synchronized (order) {
            update(order);
            if (order.status != STATUS_PAID && order.status != STATUS_RUNNING) {
                throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "订单当前状态不能结束行程");
            }
            order.status = STATUS_FINISHED;
            order.fields.put("finishTime", System.currentTimeMillis() / 1000);
        }
        return Backend.ok(null);
    }

    private static State.Order own(Request r, long orderId) {
        return r.callerOrder(orderId,
                o -> SERVICE_TYPE.equals(o.serviceType) && ORDER_TYPE.equals(o.fields.get("orderType")));
    }

    /** What other services changed on the order shows in its status; only the balance pays. */
    private static void update(State.Order order) {
        if (order.cancelled) {
            order.status = STATUS_CANCELLED;
        } else if (order.paid && order.status == STATUS_UNPAID) {
            order.status = STATUS_PAID;
        }
        if (order.paid && order.fields.get("payType") == null) {
            order.fields.put("payType", "PAY_PASSENGER_BALANCE");
        }
    }

    // ---- rules ----

    /** Whether the line passes the start station and later the end station. */
    public static boolean serves(Line line, long startId, long endId) {
        int start = line.stationIds.indexOf(startId);
        int end = line.stationIds.indexOf(endId);
        return start >= 0 && end > start;
    }

    /** Whether the run on that day is still before its sales stop. */
    public static boolean onSale(Line line, Schedule s, String day) {
        long departure = departure(s, day);
        return departure > 0 && System.currentTimeMillis() <= departure - line.stopSaleMinutes * 60_000L;
    }

    /** Seats of the run on that day less the tickets of its orders not cancelled. */
    public static int seatsLeft(Backend b, Schedule s, String day) {
        Data d = data(b);
        List<Long> ids;
        synchronized (d) {
            ids = new ArrayList<>(d.orderIds);
        }
        return Math.max(0, s.seats - b.state().tickets(ids,
                o -> number(o.fields.get("scheduleId")) == s.id && day.equals(o.fields.get("day"))));
    }

    /** Departure of the run on the day in milliseconds, or 0 for a day or time that does not read. */
    private static long departure(Schedule s, String day) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        f.setLenient(false);
        try {
            return f.parse(day + " " + s.time).getTime();
        } catch (ParseException | RuntimeException e) {
            return 0;
        }
    }

    // ---- helpers ----

    /** backend/bus.json as {@link Data}. */
    private static Data read() {
        JsonObject json = Json.read("bus.json");
        Data d = new Data();
        d.stations.addAll(Backend.GSON.<List<Station>>fromJson(json.get("stations"),
                new TypeToken<List<Station>>() {
                }.getType()));
        d.lines.addAll(Backend.GSON.<List<Line>>fromJson(json.get("lines"),
                new TypeToken<List<Line>>() {
                }.getType()));
        d.schedules.addAll(Backend.GSON.<List<Schedule>>fromJson(json.get("schedules"),
                new TypeToken<List<Schedule>>() {
                }.getType()));
        d.driver.putAll(Json.map(json.get("driver")));
        return d;
    }
}
