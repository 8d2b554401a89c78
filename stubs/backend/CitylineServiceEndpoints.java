// Stands in for the app's backend server: the endpoints of com.quanora.cityline.CitylineService (intercity line).
package backend;

import com.evterel.component.network.ErrCode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Json.number;
import static backend.Json.round;
import static backend.Times.format;
import static backend.Times.parseDay;

/**
 * Intercity line: stations with their fences, lines between two stations with the same schedules
 * every day, seats left per schedule and day, and the orders (kept in {@link State}, their JSON in
 * {@link State.Order#fields}). The seed is backend/cityline.json, read into {@link Data} once per
 * backend; tests may change it before opening the screens.
 * <p>
 * Order status: 1 unpaid, 5 paid, 10 driver picking up, 15 trip started, 20 skipped, 25 arrived,
 * 30 rated, 35 refunded/cancelled. Payment, cancel and rating are other services' endpoints: they
 * mark the order paid, cancelled or rated, and the next query here moves the status on (5, 35, 30).
 * The dispatch side moves an order with {@link Backend#advance(long, int)}; from 10 on it has the
 * driver of {@link Data#driver}.
 * <p>
 * CitylineService.createTaxiOrder posts to the special-car create path, which
 * {@link ZhuancheServiceEndpoints} answers.
 */
public final class CitylineServiceEndpoints {

    public static final String SERVICE_TYPE = "cityline";

    public static final int STATUS_UNPAID = 1;
    public static final int STATUS_PAID = 5;
    public static final int STATUS_TAKE = 10;
    public static final int STATUS_ARRIVED = 25;
    public static final int STATUS_RATED = 30;
    public static final int STATUS_CANCELLED = 35;

    /** A station; its fence needs at least 3 points to offer a choice of pickup point. */
    public static final class Station {
        public long id;
        public String stationName;
        public String cityCode;
        public double latitude;
        public double longitude;
        public String address;
        /** [latitude, longitude] points. */
        public List<double[]> fence = new ArrayList<>();
    }

    /** A schedule, offered on every day; status 1 is on sale. */
    public static final class Schedule {
        public long id;
        public String hour;
        public int seats;
        public int status;
    }

    /** A line from one station to another; sales stop minute minutes before departure. */
    public static final class Line {
        public long id;
        public long companyId;
        public String lineName;
        public long startStationId;
        public long endStationId;
        public double ticket;
        public int minute;
        public List<Schedule> schedules = new ArrayList<>();
    }

    /** Intercity-line data of one backend. */
    public static final class Data {
        public final List<Station> stations = new ArrayList<>();
        public final List<Line> lines = new ArrayList<>();
        /** The driver fields every order gets from status 10 on. */
        public final Map<String, Object> driver = new LinkedHashMap<>();
        /**
         * Coupon id to what it takes off, written as the app's coupon picker does: "0.8折" (a rate)
         * or "10元" (an amount). A coupon not listed leaves the price as it is.
         */
        public final Map<Long, String> coupons = new LinkedHashMap<>();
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

        public synchronized Line lineOf(long scheduleId) {
            for (Line l : lines) {
                for (Schedule s : l.schedules) {
                    if (s.id == scheduleId) {
                        return l;
                    }
                }
            }
            return null;
        }

        public synchronized Schedule schedule(long scheduleId) {
            Line line = lineOf(scheduleId);
            if (line != null) {
                for (Schedule s : line.schedules) {
                    if (s.id == scheduleId) {
                        return s;
                    }
                }
            }
            return null;
        }
    }

    private CitylineServiceEndpoints() {
    }

    /** The intercity-line data of this backend. */
    public static Data data(Backend b) {
        return b.data(Data.class, CitylineServiceEndpoints::read);
    }

    static void register(Backend b) {
        Data d = data(b);
        b.route("GET", "api/v1/bus/city/station/list", r -> stations(d));
        b.route("GET", "api/v1/bus/city/schedule/rsa/query", r -> schedules(b, d, r));
        b.route("GET", "api/v1/bus/city/schedule/rsa/querySchedule", r -> fences(d, r));
        b.route("POST", "api/v1/bus/city/order/save", r -> create(b, d, r));
        b.route("GET", "api/v1/order/querySimpleCityLineOrder", r -> query(d, r));
    }

    // ---- stations and schedules ----

    /** Every station (the app works out the initials itself). */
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
        m.put("stationName", s.stationName);
        m.put("cityCode", s.cityCode);
        m.put("latitude", s.latitude);
        m.put("longitude", s.longitude);
        m.put("address", s.address);
        return m;
    }

    /** The lines from the start to the end station, each with its schedules of the day (yyyy-MM-dd). */
    private static Object schedules(Backend b, Data d, Request r) {
        String day = r.param("day");
        long startId = r.longParam("startStationId");
        long endId = r.longParam("endStationId");
        if (parseDay(day) == null) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (d) {
            for (Line line : d.lines) {
                if (line.startStationId != startId || line.endStationId != endId) {
                    continue;
                }
                List<Map<String, Object>> vos = new ArrayList<>();
                for (Schedule s : line.schedules) {
                    Map<String, Object> vo = new LinkedHashMap<>();
                    vo.put("id", s.id);
                    vo.put("day", day);
                    vo.put("hour", s.hour);
                    vo.put("minute", line.minute);
                    vo.put("ticket", line.ticket);
                    vo.put("seats", seatsLeft(b, s, day));
                    vo.put("status", s.status);
                    vos.add(vo);
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("lineId", line.id);
                m.put("lineName", line.lineName);
                m.put("scheduleVos", vos);
                list.add(m);
            }
        }
        return Backend.ok(list, list.size());
    }

    /** The fences of the schedule's start and end station. */
    private static Object fences(Data d, Request r) {
        long scheduleId = r.longParam("scheduleId");
        long startId = r.longParam("startStationId");
        long endId = r.longParam("endStationId");
        synchronized (d) {
            Line line = d.lineOf(scheduleId);
            if (line == null || line.startStationId != startId || line.endStationId != endId) {
                throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("startStationVo", fenceJson(d.station(startId)));
            result.put("endStationVo", fenceJson(d.station(endId)));
            return Backend.ok(result);
        }
    }

    private static Map<String, Object> fenceJson(Station s) {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Map<String, Object>> coordinate = new ArrayList<>();
        if (s != null) {
            m.put("id", s.id);
            m.put("stationName", s.stationName);
            for (double[] p : s.fence) {
                Map<String, Object> point = new LinkedHashMap<>();
                point.put("latitude", p[0]);
                point.put("longitude", p[1]);
                coordinate.add(point);
            }
        }
        m.put("coordinate", coordinate);
        return m;
    }

    // ---- orders ----

    /**
     * Creates the caller's order (status 1, unpaid) for ticketNumber seats of the schedule at
     * bookTime, and answers its id. Refused: a schedule not on sale or past its sales stop, more
     * seats than are left, a pickup or drop-off outside its station's fence.
     */
    private static Object create(Backend b, Data d, Request r) {
        State.Passenger caller = r.requireCaller();
        long bookTime = r.longParam("bookTime");
        long companyId = r.longParam("companyId");
        long scheduleId = r.longParam("scheduleId");
        long startId = r.longParam("startStationId");
        long endId = r.longParam("endStationId");
        int tickets = r.intParam("ticketNumber");
        String phone = r.param("passengerPhone");
        Long couponId = r.param("couponId") == null ? null : r.longParam("couponId");
        List<Map<String, Object>> addresses = Json.addresses(r.param("orderAddress"));
        if (r.longParam("passengerId") != caller.id || b.state().company(companyId) == null
                || phone == null || phone.trim().isEmpty() || addresses == null || tickets < 1) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        State.Order order;
        synchronized (d) {
            Line line = d.lineOf(scheduleId);
            Schedule schedule = d.schedule(scheduleId);
            if (line == null || line.startStationId != startId || line.endStationId != endId
                    || !schedule.hour.equals(format("HH:mm", bookTime))) {
                throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
            }
            if (schedule.status != 1 || System.currentTimeMillis() > bookTime - line.minute * 60_000L) {
                throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "该班次已停止售票");
            }
            String day = format("yyyy-MM-dd", bookTime);
            if (tickets > seatsLeft(b, schedule, day)) {
                throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "余票不足");
            }
            if (!inFence(d.station(startId), point(addresses, 1)) || !inFence(d.station(endId), point(addresses, 3))) {
                throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "上下车点不在站点服务范围内");
            }
            double total = round(line.ticket * tickets);
            double budgetFee = couponId == null ? total : discount(total, d.coupons.get(couponId));

            order = b.state().newOrder(caller.id, SERVICE_TYPE, STATUS_UNPAID);
            d.orderIds.add(order.id);
            synchronized (order) {
                Map<String, Object> f = order.fields;
                f.put("orderNo", "CL" + order.id);
                f.put("created", System.currentTimeMillis() / 1000);
                f.put("bookTime", bookTime);
                f.put("day", day);
                f.put("minute", line.minute);
                f.put("companyId", companyId);
                f.put("companyName", r.param("companyName"));
                f.put("scheduleId", scheduleId);
                f.put("lineId", line.id);
                f.put("lineName", line.lineName);
                f.put("startStationId", startId);
                f.put("endStationId", endId);
                f.put("startStationName", d.station(startId).stationName);
                f.put("endStationName", d.station(endId).stationName);
                f.put("ticketNumber", tickets);
                f.put("passengerName", r.param("passengerName"));
                f.put("passengerPhone", phone);
                f.put("orderRemark", r.param("orderRemark"));
                f.put("channelAlias", r.param("channelAlias"));
                f.put("couponId", couponId == null ? 0 : couponId);
                f.put("orderAddressVos", addresses);
                f.put("driverId", 0L);
                f.put("money", budgetFee);
                Map<String, Object> fee = new LinkedHashMap<>();
                fee.put("budgetFee", budgetFee);
                fee.put("totalFee", total);
                fee.put("couponFee", round(total - budgetFee));
                fee.put("shouldPay", budgetFee);
                fee.put("realPay", 0.0);
                f.put("orderFee", fee);
            }
        }
        return Backend.ok(order.id);
    }

    /** The caller's intercity-line order, brought up to date (status, driver). */
    private static Object query(Data d, Request r) {
        State.Order order = r.callerOrder(r.longParam("orderId"), o -> SERVICE_TYPE.equals(o.serviceType));
        synchronized (order) {
            update(d, order);
            return Backend.ok(PersenalServiceEndpoints.orderJson(order));
        }
    }

    /** What other services changed on the order shows in its status; a picked-up order has its driver. */
    private static void update(Data d, State.Order order) {
        if (order.cancelled) {
            order.status = STATUS_CANCELLED;
        } else if (order.paid && order.status == STATUS_UNPAID) {
            order.status = STATUS_PAID;
        } else if (order.rated && order.status == STATUS_ARRIVED) {
            order.status = STATUS_RATED;
        }
        if (order.status >= STATUS_TAKE && order.status != STATUS_CANCELLED
                && number(order.fields.get("driverId")) == 0) {
            synchronized (d) {
                order.fields.putAll(Json.map(d.driver));
            }
        }
    }

    /** Seats of the schedule on that day less the tickets of its orders not cancelled. */
    public static int seatsLeft(Backend b, Schedule schedule, String day) {
        Data d = data(b);
        List<Long> ids;
        synchronized (d) {
            ids = new ArrayList<>(d.orderIds);
        }
        return Math.max(0, schedule.seats - b.state().tickets(ids,
                o -> number(o.fields.get("scheduleId")) == schedule.id && day.equals(o.fields.get("day"))));
    }

    // ---- helpers ----

    /** Whether the point is inside the station's fence; a fence of fewer than 3 points takes any. */
    public static boolean inFence(Station station, double[] p) {
        if (station == null || p == null) {
            return false;
        }
        List<double[]> fence = station.fence;
        if (fence.size() < 3) {
            return true;
        }
        boolean inside = false;
        for (int i = 0, j = fence.size() - 1; i < fence.size(); j = i++) {
            double[] a = fence.get(i);
            double[] c = fence.get(j);
            if ((a[1] > p[1]) != (c[1] > p[1])
                    && p[0] < (c[0] - a[0]) * (p[1] - a[1]) / (c[1] - a[1]) + a[0]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** A rate ("0.8折") multiplies, an amount ("10元") is taken off, never below 0. */
    private static double discount(double total, String coupon) {
        if (coupon == null) {
            return total;
        }
        if (coupon.endsWith("折")) {
            return round(total * Double.parseDouble(coupon.replace("折", "")));
        }
        return round(Math.max(0, total - Double.parseDouble(coupon.replace("元", ""))));
    }

    private static double[] point(List<Map<String, Object>> addresses, int type) {
        for (Map<String, Object> loc : addresses) {
            if (number(loc.get("type")) == type) {
                return new double[]{number(loc.get("latitude")), number(loc.get("longitude"))};
            }
        }
        return null;
    }

    /** backend/cityline.json as {@link Data}. */
    private static Data read() {
        JsonObject json = Json.read("cityline.json");
        Data d = new Data();
        for (JsonElement e : json.getAsJsonArray("stations")) {
            JsonObject o = e.getAsJsonObject();
            Station s = new Station();
            s.id = o.get("id").getAsLong();
            s.stationName = o.get("stationName").getAsString();
            s.cityCode = o.get("cityCode").getAsString();
            s.latitude = o.get("latitude").getAsDouble();
            s.longitude = o.get("longitude").getAsDouble();
            s.address = o.get("address").getAsString();
            for (JsonElement p : o.getAsJsonArray("fence")) {
                JsonArray a = p.getAsJsonArray();
                s.fence.add(new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()});
            }
            d.stations.add(s);
        }
        for (JsonElement e : json.getAsJsonArray("lines")) {
            d.lines.add(Backend.GSON.fromJson(e, Line.class));
        }
        d.driver.putAll(Json.map(json.get("driver")));
        return d;
    }
}
