// Stands in for the app's backend server: the endpoints of com.garvoza.dzbus.BusService (custom bus, 定制客车).
package backend;

import com.evterel.component.network.ErrCode;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.Json.byId;
import static backend.Json.number;
import static backend.Json.objects;
import static backend.Json.string;
import static backend.Times.day;
import static backend.Times.inWindow;
import static backend.Times.seconds;

/**
 * Custom bus: cities, stations, lines through their stops and the lines' daily schedules, from
 * backend/dzbus.json. A stop's onOff says who may use it (0 nobody, 1 boarding, 2 alighting, 3
 * both); its time is the minutes from the stop before. A schedule on a given day (today to six
 * days ahead) is one bookable run; its id is {@code scheduleId * 100000 + epochDay}, so the order
 * knows the day. A plain schedule id (what the common scan answer hands over) is today's run.
 * <p>
 * Sales of a run stop, as the app shows, at {@code departure + (waitTime - stopSaleMinute)}
 * minutes, waitTime being the minutes from the first stop to the boarding stop; a schedule of
 * status 10 is not on sale; a line of restrict 1 has no seat limit, any other restrict sells the
 * seats left.
 * <p>
 * Orders are {@link State} orders of service type "country" with order type "custom" (status 1
 * unpaid). An order not paid within payMinute is cancelled (30). Paying (the common pay endpoint
 * sets {@code paid}) makes it 5; cancelling ({@code cancelled}) makes it 30, or 35 with the money
 * refunded when it was paid; {@link Backend#advance} moves it on (6 driver coming, 8 at the
 * boarding stop, 10 on the way, 15 arrived, 25 ended, 20 missed). Every endpoint here brings the
 * custom bus orders up to date first.
 * <p>
 * POST order/save and GET order/queryOne are declared by the coach bus module's BusService too;
 * the requests {@link BusServiceEndpoints#owns} claims go to it. Register this class after
 * BusServiceEndpoints.
 */
public final class DzbusServiceEndpoints {

    /** Order statuses (as the app's BusOrder reads them). */
    public static final int UNPAID = 1, NOT_STARTED = 5, COMING = 6, AT_STATION = 8, RUNNING = 10, ARRIVED = 15,
            MISSED = 20, ENDED = 25, CANCELLED = 30, REFUNDED = 35;

    public static final String SERVICE_TYPE = "country";
    public static final String ORDER_TYPE = "custom";

    private static final String P = "api/v1/bus/country/passenger/";
    private static final long DAY_FACTOR = 100000L;
    /** Schedule status that stops sales. */
    private static final int STOPPED = 10;

    /** What the custom bus side of one backend holds: backend/dzbus.json, its orders and drivers, collected lines. */
    public static final class Data extends SeedData {
        /** Collected line ids by passenger id. */
        private final Map<Long, Set<Long>> collects = new LinkedHashMap<>();

        Data(JsonObject json) {
            super(json);
        }

        /** The passenger's collected line ids (live set). */
        synchronized Set<Long> collects(long passengerId) {
            return collects.computeIfAbsent(passengerId, id -> new LinkedHashSet<>());
        }
    }

    /** A run: the line, its schedule and the day. */
    private static final class Run {
        final JsonObject line;
        final JsonObject schedule;
        final LocalDate day;

        Run(JsonObject line, JsonObject schedule, LocalDate day) {
            this.line = line;
            this.schedule = schedule;
            this.day = day;
        }

        long id() {
            return schedule.get("id").getAsLong() * DAY_FACTOR + day.toEpochDay();
        }

        /** Departure from the line's first stop, in seconds. */
        long departure() {
            return seconds(day, schedule.get("hour").getAsString());
        }
    }

    private DzbusServiceEndpoints() {
    }

    /** The custom bus data of this backend. */
    public static Data data(Backend b) {
        return b.data(Data.class, () -> new Data(Json.read("dzbus.json")));
    }

    static void register(Backend b) {
        Data d = data(b);
        b.route("POST", BusServiceEndpoints.SAVE, r -> BusServiceEndpoints.owns(b, r)
                ? BusServiceEndpoints.save(b, r) : createOrder(b, d, r));
        b.route("GET", BusServiceEndpoints.QUERY_ONE, r -> BusServiceEndpoints.owns(b, r)
                ? BusServiceEndpoints.queryOne(b, r) : queryOne(b, d, r));
        b.route("GET", P + "line/queryLineByRsa", r -> hotLines(b, d));
        b.route("GET", P + "line/{id}", r -> lineDetail(b, d, r));
        b.route("GET", P + "schedule/queryCity", r -> startCities(b, d));
        b.route("GET", P + "schedule/queryEndCity", r -> endCities(b, d, r));
        b.route("GET", P + "schedule/rsa/queryList", r -> runs(b, d, r));
        b.route("GET", P + "schedule/rsa/queryByCityCode", r -> lines(b, d, r));
        b.route("GET", P + "schedule/rsa/queryTicket", r -> ticket(b, d, r));
        b.route("GET", P + "schedule/queryScheduleByRsa/{id}", r -> runDetail(b, d, r));
        b.route("GET", P + "station/rsa/queryByLineId", r -> lineStations(b, d, r));
        b.route("PUT", P + "line_collect/update", r -> collectUpdate(b, d, r));
        b.route("GET", P + "line_collect/list", r -> collectList(b, d, r));
        b.route("GET", P + "driver/location", r -> {
            sync(b, d);
            return d.driverLocation(r);
        });
        b.route("GET", P + "driver/info", r -> {
            sync(b, d);
            return d.driverInfo(r);
        });
    }

    // ---- lines and cities ----

    /** The hot lines, from the first stop's city to the last stop's. */
    private static Object hotLines(Backend b, Data d) {
        sync(b, d);
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonObject line : objects(d.json, "lines")) {
            if (line.has("hot") && line.get("hot").getAsBoolean()) {
                list.add(lineBean(d, line, false));
            }
        }
        return Backend.ok(list, list.size());
    }

    /** Every line, each marked collected or not by the caller. */
    private static Object collectList(Backend b, Data d, Request r) {
        State.Passenger caller = r.requireCaller();
        sync(b, d);
        return Backend.ok(collectLines(d, caller), objects(d.json, "lines").size());
    }

    /** Collects a line for the caller, or uncollects it when collected; answers the list. */
    private static Object collectUpdate(Backend b, Data d, Request r) {
        State.Passenger caller = r.requireCaller();
        sync(b, d);
        long lineId = r.longParam("lineCollectId");
        byId(d.json, "lines", lineId);
        synchronized (d) {
            Set<Long> collected = d.collects(caller.id);
            if (!collected.remove(lineId)) {
                collected.add(lineId);
            }
        }
        return Backend.ok(collectLines(d, caller), objects(d.json, "lines").size());
    }

    private static List<Map<String, Object>> collectLines(Data d, State.Passenger caller) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonObject line : objects(d.json, "lines")) {
            Map<String, Object> m = lineBean(d, line, true);
            synchronized (d) {
                m.put("status", d.collects(caller.id).contains(line.get("id").getAsLong()));
            }
            list.add(m);
        }
        return list;
    }

    /** A line as the app's AirportLineBean reads it. */
    private static Map<String, Object> lineBean(Data d, JsonObject line, boolean withStations) {
        List<JsonObject> stops = objects(line, "stops");
        JsonObject first = station(d, stops.get(0));
        JsonObject last = station(d, stops.get(stops.size() - 1));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", line.get("id").getAsLong());
        m.put("startStation", cityName(d, string(first, "cityCode")));
        m.put("endStation", cityName(d, string(last, "cityCode")));
        m.put("startCityCode", string(first, "cityCode"));
        m.put("endCityCode", string(last, "cityCode"));
        m.put("lineDescribe", withStations
                ? string(line, "name") + "（" + string(first, "name") + "-" + string(last, "name") + "）"
                : string(line, "name"));
        return m;
    }

    /** The cities where some line takes passengers on. */
    private static Object startCities(Backend b, Data d) {
        sync(b, d);
        Set<String> codes = new LinkedHashSet<>();
        for (JsonObject line : objects(d.json, "lines")) {
            for (JsonObject stop : objects(line, "stops")) {
                if (boards(stop)) {
                    codes.add(string(station(d, stop), "cityCode"));
                }
            }
        }
        return cities(d, codes);
    }

    /** The cities a line takes passengers to from the start city. */
    private static Object endCities(Backend b, Data d, Request r) {
        sync(b, d);
        String startCityCode = r.param("startCityCode");
        Set<String> codes = new LinkedHashSet<>();
        for (JsonObject line : objects(d.json, "lines")) {
            List<JsonObject> stops = objects(line, "stops");
            int board = firstBoarding(d, stops, startCityCode);
            for (int i = board + 1; board >= 0 && i < stops.size(); i++) {
                if (alights(stops.get(i))) {
                    codes.add(string(station(d, stops.get(i)), "cityCode"));
                }
            }
        }
        return cities(d, codes);
    }

    /** Cities as the app's Station reads them (stationName is the city's name). */
    private static Object cities(Data d, Set<String> codes) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonObject city : objects(d.json, "cities")) {
            if (codes.contains(string(city, "cityCode"))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("stationName", string(city, "name"));
                m.put("cityCode", string(city, "cityCode"));
                m.put("latitude", city.get("latitude").getAsDouble());
                m.put("longitude", city.get("longitude").getAsDouble());
                m.put("address", string(city, "name"));
                m.put("firstLetter", string(city, "firstLetter"));
                list.add(m);
            }
        }
        return Backend.ok(list, list.size());
    }

    /**
     * The lines between two cities on a day: boarding at their first boarding stop in the start
     * city, alighting at their last alighting stop after it in the end city; first and last hour
     * are the departures from that boarding stop (0: no run that day).
     */
    private static Object lines(Backend b, Data d, Request r) {
        sync(b, d);
        String startCityCode = r.param("startCityCode");
        String endCityCode = r.param("endCityCode");
        LocalDate day = day(r.param("day"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonObject line : objects(d.json, "lines")) {
            List<JsonObject> stops = objects(line, "stops");
            int board = firstBoarding(d, stops, startCityCode);
            int alight = -1;
            for (int i = board + 1; board >= 0 && i < stops.size(); i++) {
                if (alights(stops.get(i)) && endCityCode != null
                        && endCityCode.equals(string(station(d, stops.get(i)), "cityCode"))) {
                    alight = i;
                }
            }
            if (alight < 0) {
                continue;
            }
            long first = 0;
            long last = 0;
            if (inWindow(day)) {
                long wait = minutesTo(stops, board) * 60L;
                for (JsonObject schedule : objects(line, "schedules")) {
                    long at = new Run(line, schedule, day).departure() + wait;
                    first = first == 0 ? at : Math.min(first, at);
                    last = Math.max(last, at);
                }
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", line.get("id").getAsLong());
            m.put("startStationId", stops.get(board).get("stationId").getAsLong());
            m.put("endStationId", stops.get(alight).get("stationId").getAsLong());
            m.put("shortName", string(line, "shortName"));
            m.put("startCityCode", string(station(d, stops.get(0)), "cityCode"));
            m.put("firstHour", first);
            m.put("lastHour", last);
            list.add(m);
        }
        return Backend.ok(list, list.size());
    }

    /** The stops of a line in order, as the app's StationBean reads them. */
    private static Object lineStations(Backend b, Data d, Request r) {
        sync(b, d);
        JsonObject line = byId(d.json, "lines", r.longParam("lineId"));
        List<Map<String, Object>> list = new ArrayList<>();
        List<JsonObject> stops = objects(line, "stops");
        for (int i = 0; i < stops.size(); i++) {
            JsonObject station = station(d, stops.get(i));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", station.get("id").getAsLong());
            m.put("name", string(station, "name"));
            m.put("describe", string(station, "describe"));
            m.put("address", string(station, "address"));
            m.put("sequence", i + 1);
            m.put("onOff", stops.get(i).get("onOff").getAsInt());
            list.add(m);
        }
        return Backend.ok(list, list.size());
    }

    /** A line with its stops (for the trip map). */
    private static Object lineDetail(Backend b, Data d, Request r) {
        sync(b, d);
        long lineId;
        try {
            lineId = Long.parseLong(r.pathParam("id"));
        } catch (RuntimeException e) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        return Backend.ok(lineDetailJson(d, byId(d.json, "lines", lineId), 0, 0));
    }

    /** A run with its stops; the current stop is the last one reached by now (0: not left yet). */
    private static Object runDetail(Backend b, Data d, Request r) {
        sync(b, d);
        long id;
        try {
            id = Long.parseLong(r.pathParam("id"));
        } catch (RuntimeException e) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        Run run = run(d, id);
        long departure = run.departure();
        long now = System.currentTimeMillis() / 1000L;
        long current = 0;
        List<JsonObject> stops = objects(run.line, "stops");
        for (int i = 0; i < stops.size() && now >= departure; i++) {
            if (departure + minutesTo(stops, i) * 60L <= now) {
                current = stops.get(i).get("stationId").getAsLong();
            }
        }
        Map<String, Object> m = lineDetailJson(d, run.line, departure, current);
        m.put("id", run.id());
        m.put("schedule", remaining(b, d, run));
        m.put("scheduleNumber", run.schedule.get("seats").getAsInt());
        return Backend.ok(m);
    }

    /** A line as the app's LineDetailBean reads it. */
    private static Map<String, Object> lineDetailJson(Data d, JsonObject line, long firstHour, long currentStationId) {
        List<JsonObject> stops = objects(line, "stops");
        List<Map<String, Object>> stations = new ArrayList<>();
        for (JsonObject stop : stops) {
            JsonObject station = station(d, stop);
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("id", station.get("id").getAsLong());
            s.put("name", string(station, "name"));
            s.put("describe", string(station, "describe"));
            s.put("time", stop.get("time").getAsInt());
            s.put("latitude", station.get("latitude").getAsDouble());
            s.put("longitude", station.get("longitude").getAsDouble());
            stations.add(s);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", line.get("id").getAsLong());
        m.put("companyId", line.get("companyId").getAsLong());
        m.put("name", string(line, "name"));
        m.put("shortName", string(line, "shortName"));
        m.put("startStation", string(station(d, stops.get(0)), "name"));
        m.put("endStation", string(station(d, stops.get(stops.size() - 1)), "name"));
        m.put("minute", minutesTo(stops, stops.size() - 1));
        m.put("fullTicket", line.get("ticket").getAsDouble());
        m.put("currentStationId", currentStationId);
        m.put("firstHour", firstHour);
        m.put("stations", stations);
        return m;
    }

    // ---- runs ----

    /**
     * The runs of a day between two stops (boarding before alighting), by departure, a page of
     * size; total counts them all. Runs off sale are listed too (the app greys them).
     */
    private static Object runs(Backend b, Data d, Request r) {
        sync(b, d);
        long startId = r.longParam("startStationId");
        long endId = r.longParam("endStationId");
        LocalDate day = day(r.param("day"));
        int page = r.intParam("page");
        int size = r.intParam("size");
        if (page < 1 || size < 1) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        List<Map<String, Object>> all = new ArrayList<>();
        if (inWindow(day)) {
            for (JsonObject line : objects(d.json, "lines")) {
                if (!serves(line, startId, endId)) {
                    continue;
                }
                for (JsonObject schedule : objects(line, "schedules")) {
                    all.add(runBean(b, d, new Run(line, schedule, day), startId, endId));
                }
            }
        }
        all.sort((x, y) -> Long.compare((Long) x.get("time"), (Long) y.get("time")));
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = (page - 1) * size; i < all.size() && i < page * size; i++) {
            list.add(all.get(i));
        }
        return Backend.ok(list, all.size());
    }

    /** The run today of a line between two stops (the scan purchase): the first still on sale, else the first listed. */
    private static Object ticket(Backend b, Data d, Request r) {
        sync(b, d);
        long startId = r.longParam("startStationId");
        long endId = r.longParam("endStationId");
        JsonObject line = byId(d.json, "lines", r.longParam("lineId"));
        if (!serves(line, startId, endId)) {
            throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "该线路不经过所选站点");
        }
        long now = System.currentTimeMillis() / 1000L;
        Run chosen = null;
        for (JsonObject schedule : objects(line, "schedules")) {
            Run run = new Run(line, schedule, LocalDate.now());
            boolean onSale = schedule.get("status").getAsInt() != STOPPED && now < stopSale(d, run, startId);
            if (onSale && (chosen == null || run.departure() < chosen.departure())) {
                chosen = run;
            }
        }
        if (chosen == null) {
            List<JsonObject> schedules = objects(line, "schedules");
            if (schedules.isEmpty()) {
                throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "今日无班次");
            }
            chosen = new Run(line, schedules.get(0), LocalDate.now());
        }
        Map<String, Object> reply = Backend.reply(1, "success", null);
        reply.remove("data");
        reply.putAll(runBean(b, d, chosen, startId, endId));
        return reply;
    }

    /** A run between two stops as the app's QueryBusListBean reads it (times in seconds, minutes). */
    private static Map<String, Object> runBean(Backend b, Data d, Run run, long startId, long endId) {
        List<JsonObject> stops = objects(run.line, "stops");
        int board = indexOf(stops, startId);
        int alight = indexOf(stops, endId);
        JsonObject start = station(d, stops.get(board));
        JsonObject end = station(d, stops.get(alight));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", run.id());
        m.put("lineId", run.line.get("id").getAsLong());
        m.put("time", run.departure());
        m.put("ticket", run.line.get("ticket").getAsDouble());
        m.put("seats", remaining(b, d, run));
        m.put("startId", startId);
        m.put("endId", endId);
        m.put("startStationName", string(start, "name"));
        m.put("endStationName", string(end, "name"));
        m.put("startAddress", string(start, "address"));
        m.put("endAddress", string(end, "address"));
        m.put("totalTime", minutesTo(stops, alight) - minutesTo(stops, board));
        m.put("stopSaleMinute", d.setting("stopSaleMinute"));
        m.put("waitTime", minutesTo(stops, board));
        m.put("markingPrice", string(run.line, "markingPrice"));
        m.put("markingTicket", run.line.get("markingTicket").getAsInt());
        m.put("status", run.schedule.get("status").getAsInt());
        m.put("restrict", run.line.get("restrict").getAsInt());
        return m;
    }

    // ---- orders ----

    /**
     * Books seats of a run between two stops for the caller: an unpaid order (status 1), its id
     * the reply. Refused: stops not on the run's line in that order, a phone that is not a mobile
     * number, a run past its sales stop or stopped, fewer than one ticket, more than the seats
     * left (unless the line has no seat limit).
     */
    private static Object createOrder(Backend b, Data d, Request r) {
        State.Passenger caller = r.requireCaller();
        sync(b, d);
        long startId = r.longParam("startStationId");
        long endId = r.longParam("endStationId");
        long lineId = r.longParam("lineId");
        int tickets = r.intParam("ticketNumber");
        String phone = r.param("passengerPhone");
        Run run = run(d, r.longParam("scheduleId"));
        if (!ORDER_TYPE.equals(r.param("orderType")) || run.line.get("id").getAsLong() != lineId
                || !serves(run.line, startId, endId)) {
            throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "班次不存在");
        }
        if (phone == null || !phone.trim().matches("1\\d{10}")) {
            throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "请输入正确的手机号码");
        }
        long now = System.currentTimeMillis() / 1000L;
        if (run.schedule.get("status").getAsInt() == STOPPED || now >= stopSale(d, run, startId)) {
            throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "该班次已停止售票");
        }
        if (tickets < 1) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        if (run.line.get("restrict").getAsInt() != 1 && tickets > remaining(b, d, run)) {
            throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "余票不足");
        }
        List<JsonObject> stops = objects(run.line, "stops");
        JsonObject start = station(d, stops.get(indexOf(stops, startId)));
        JsonObject end = station(d, stops.get(indexOf(stops, endId)));
        JsonObject driver = byId(d.json, "drivers", run.line.get("driverId").getAsLong());
        double money = Math.round(tickets * run.line.get("ticket").getAsDouble() * 100) / 100.0;
        long companyId = run.line.get("companyId").getAsLong();

        State.Order o = b.state().newOrder(caller.id, SERVICE_TYPE, UNPAID);
        synchronized (o) {
            Map<String, Object> f = o.fields;
            f.put("orderNo", "DZ" + o.id);
            f.put("orderType", ORDER_TYPE);
            f.put("money", money);
            Map<String, Object> fee = new LinkedHashMap<>();
            fee.put("budgetFee", money);
            fee.put("totalFee", money);
            fee.put("shouldPay", money);
            fee.put("realPay", 0.0);
            f.put("orderFee", fee);
            f.put("lineId", lineId);
            f.put("lineName", string(run.line, "name"));
            f.put("scheduleId", run.id());
            f.put("day", run.day.toString());
            f.put("bookTime", run.departure() + minutesTo(stops, indexOf(stops, startId)) * 60L);
            f.put("ticketNumber", tickets);
            f.put("startStationId", startId);
            f.put("endStationId", endId);
            f.put("startStationName", string(start, "name"));
            f.put("endStationName", string(end, "name"));
            f.put("startAddress", string(start, "address"));
            f.put("endAddress", string(end, "address"));
            List<Map<String, Object>> addresses = new ArrayList<>();
            addresses.add(address(start, 1));
            addresses.add(address(end, 3));
            f.put("orderAddressVos", addresses);
            f.put("passengerPhone", phone.trim());
            f.put("passengerName", caller.name);
            f.put("orderRemark", r.param("orderRemark") == null ? "" : r.param("orderRemark"));
            f.put("channelAlias", r.param("channelAlias"));
            f.put("companyId", companyId);
            f.put("companyPhone", b.state().companyPhone(companyId));
            f.put("payMinute", d.setting("payMinute"));
            f.put("waitMinute", d.setting("waitMinute"));
            f.put("created", now);
            f.put("rideCode", String.valueOf(1000 + o.id % 9000));
            f.put("driverId", driver.get("id").getAsLong());
            for (String key : new String[]{"driverNickName", "driverPhone", "portraitPath", "vehicleNo", "brand",
                    "model", "vehicleColor", "photo"}) {
                f.put(key, string(driver, key));
            }
            f.put("star", driver.get("star").getAsDouble());
            f.put("arriveTime", 0L);
            f.put("finishTime", 0L);
            f.put("refundMoney", 0.0);
        }
        synchronized (d) {
            d.orderIds.add(o.id);
        }
        sync(b, d);
        return Backend.ok(o.id);
    }

    /** One of the caller's custom bus orders, as BusOrder reads it (times in seconds). */
    private static Object queryOne(Backend b, Data d, Request r) {
        r.requireCaller();
        sync(b, d);
        State.Order o = r.callerOrder(r.longParam("orderId"),
                order -> ORDER_TYPE.equals(order.fields.get("orderType")));
        synchronized (o) {
            return Backend.ok(PersenalServiceEndpoints.orderJson(o));
        }
    }

    // ---- keeping orders up to date ----

    /**
     * Applies what happened to the custom bus orders elsewhere (paid, cancelled, advanced) and the
     * pay deadline to their status and fields.
     */
    static void sync(Backend b, Data d) {
        List<Long> ids;
        synchronized (d) {
            ids = new ArrayList<>(d.orderIds);
        }
        long now = System.currentTimeMillis() / 1000L;
        for (long id : ids) {
            State.Order o = b.state().order(id);
            if (o == null) {
                continue;
            }
            synchronized (o) {
                Map<String, Object> f = o.fields;
                if (o.status == UNPAID && !o.paid && !o.cancelled
                        && now >= number(f.get("created")) + number(f.get("payMinute")) * 60) {
                    o.cancelled = true;
                    f.put("cancelReason", "支付超时");
                }
                if (o.cancelled && o.status < CANCELLED) {
                    o.status = o.paid ? REFUNDED : CANCELLED;
                } else if (!o.cancelled && o.status == UNPAID && o.paid) {
                    o.status = NOT_STARTED;
                }
                if (o.cancelled && o.paid && number(f.get("refundMoney")) == 0) {
                    f.put("refundMoney", f.get("money"));
                }
                if (o.paid) {
                    ((Map<String, Object>) f.get("orderFee")).put("realPay", f.get("money"));
                }
                if (o.status == AT_STATION && number(f.get("arriveTime")) == 0) {
                    f.put("arriveTime", now);
                }
                if ((o.status == ARRIVED || o.status == ENDED) && number(f.get("finishTime")) == 0) {
                    f.put("finishTime", now);
                }
                f.put("isCancelButton", !o.cancelled && o.status >= NOT_STARTED && o.status < RUNNING ? 1 : 0);
            }
        }
    }

    // ---- rules ----

    /** Whether the line boards at start and later alights at end. */
    private static boolean serves(JsonObject line, long startId, long endId) {
        List<JsonObject> stops = objects(line, "stops");
        int board = indexOf(stops, startId);
        int alight = indexOf(stops, endId);
        return board >= 0 && alight > board && boards(stops.get(board)) && alights(stops.get(alight));
    }

    /** When sales of the run stop for a passenger boarding at that stop, in seconds. */
    private static long stopSale(Data d, Run run, long startId) {
        List<JsonObject> stops = objects(run.line, "stops");
        return run.departure() + (minutesTo(stops, Math.max(0, indexOf(stops, startId)))
                - d.setting("stopSaleMinute")) * 60L;
    }

    /** Seats of the run not taken by its orders that are not cancelled. */
    private static int remaining(Backend b, Data d, Run run) {
        List<Long> ids;
        synchronized (d) {
            ids = new ArrayList<>(d.orderIds);
        }
        return Math.max(0, run.schedule.get("seats").getAsInt() - b.state().tickets(ids,
                o -> o.status < CANCELLED && number(o.fields.get("scheduleId")) == run.id()));
    }

    /** The run of a schedule id: day-coded, or a plain schedule id for today's run. */
    private static Run run(Data d, long id) {
        long scheduleId = id >= DAY_FACTOR ? id / DAY_FACTOR : id;
        LocalDate day = id >= DAY_FACTOR ? LocalDate.ofEpochDay(id % DAY_FACTOR) : LocalDate.now();
        for (JsonObject line : objects(d.json, "lines")) {
            for (JsonObject schedule : objects(line, "schedules")) {
                if (schedule.get("id").getAsLong() == scheduleId) {
                    return new Run(line, schedule, day);
                }
            }
        }
        throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "班次不存在");
    }

    private static boolean boards(JsonObject stop) {
        int onOff = stop.get("onOff").getAsInt();
        return onOff == 1 || onOff == 3;
    }

    private static boolean alights(JsonObject stop) {
        int onOff = stop.get("onOff").getAsInt();
        return onOff == 2 || onOff == 3;
    }

    /** The first stop of the city where passengers board, or -1. */
    private static int firstBoarding(Data d, List<JsonObject> stops, String cityCode) {
        for (int i = 0; i < stops.size(); i++) {
            if (boards(stops.get(i)) && string(station(d, stops.get(i)), "cityCode").equals(cityCode)) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOf(List<JsonObject> stops, long stationId) {
        for (int i = 0; i < stops.size(); i++) {
            if (stops.get(i).get("stationId").getAsLong() == stationId) {
                return i;
            }
        }
        return -1;
    }

    /** Minutes from the first stop to the stop at index. */
    private static int minutesTo(List<JsonObject> stops, int index) {
        int minutes = 0;
        for (int i = 1; i <= index && i < stops.size(); i++) {
            minutes += stops.get(i).get("time").getAsInt();
        }
        return minutes;
    }

    // ---- helpers ----

    private static Map<String, Object> address(JsonObject station, int type) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("latitude", station.get("latitude").getAsDouble());
        m.put("longitude", station.get("longitude").getAsDouble());
        m.put("address", string(station, "address"));
        m.put("type", type);
        return m;
    }

    private static JsonObject station(Data d, JsonObject stop) {
        return byId(d.json, "stations", stop.get("stationId").getAsLong());
    }

    private static String cityName(Data d, String cityCode) {
        for (JsonObject city : objects(d.json, "cities")) {
            if (string(city, "cityCode").equals(cityCode)) {
                return string(city, "name");
            }
        }
        return "";
    }

}
