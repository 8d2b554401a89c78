// Stands in for the app's backend server: the endpoints of com.garvoza.pinche.PincheService (intercity carpool).
package backend;

import com.evterel.component.network.ErrCode;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Json.byId;
import static backend.Json.objects;
import static backend.Json.string;
import static backend.Times.day;
import static backend.Times.inWindow;
import static backend.Times.seconds;

/**
 * Carpool: service fences (a fence is also the station picked inside it), lines between fences
 * with daily time slots, seats, orders and the lines' drivers, from backend/pinche.json. A time
 * slot on a given day is one bookable schedule; its id is {@code slotId * 100000 + epochDay}, so
 * createOrder and queryMaxTicketNumber know the day without asking for it.
 * <p>
 * Orders are {@link State} orders of service type "carpool" (status 1 unpaid). Paying (the common
 * pay endpoint sets {@code paid}) makes them 5; cancelling ({@code cancelled}) makes them 45 and
 * refunds what was paid; {@link Backend#advance} moves them on (10 driver assigned, 15 on the way,
 * 20 arrived, 25 in progress, 30 arrived at the end). Every endpoint here brings the carpool
 * orders up to date first: driver details from status 10, arrive time at 20, finish time at 30/40.
 */
public final class PincheServiceEndpoints {

    /** Order statuses (as the app's PincheOrder reads them). */
    public static final int UNPAID = 1, NEW = 5, ASSIGNED = 10, ARRIVED = 20, FINISHED = 30, REVIEWED = 40,
            CANCELLED = 45;

    private static final long DAY_FACTOR = 100000L;

    /** What the carpool side of one backend holds: backend/pinche.json, its orders and drivers. */
    public static final class Data extends SeedData {
        Data(JsonObject json) {
            super(json);
        }
    }

    private PincheServiceEndpoints() {
    }

    /** The carpool data of this backend. */
    public static Data data(Backend b) {
        return b.data(Data.class, () -> new Data(Json.read("pinche.json")));
    }

    static void register(Backend b) {
        Data d = data(b);
        b.route("POST", "api/v1/carpool/passenger/order", r -> createOrder(b, d, r));
        b.route("GET", "api/v1/carpool/passenger/order/queryOne", r -> queryOne(b, d, r));
        b.route("GET", "api/v1/carpool/passenger/station/rsa/queryByCityCode", r -> fences(b, d, r));
        b.route("GET", "api/v1/carpool/passenger/station/rsaList", r -> stations(b, d));
        b.route("GET", "api/v1/carpool/passenger/schedule/queryScheduleByRsa", r -> schedules(b, d, r));
        b.route("GET", "api/v1/carpool/order/queryMaxTicketNumber", r -> maxTicket(b, d, r));
        b.route("GET", "api/v1/carpool/passenger/driver/location", r -> {
            sync(b, d);
            return d.driverLocation(r);
        });
        b.route("GET", "api/v1/carpool/passenger/driver/info", r -> {
            sync(b, d);
            return d.driverInfo(r);
        });
    }

    // ---- fences and stations ----

    /**
     * The fences of a city: without startStationId those where some line starts, with it those
     * where a line from that fence ends.
     */
    private static Object fences(Backend b, Data d, Request r) {
        sync(b, d);
        String cityCode = r.param("cityCode");
        String start = r.param("startStationId");
        Long startId = start == null || start.isEmpty() ? null : r.longParam("startStationId");
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonObject fence : objects(d.json, "fences")) {
            long id = fence.get("id").getAsLong();
            if (!fence.get("cityCode").getAsString().equals(cityCode)) {
                continue;
            }
            boolean served = false;
            for (JsonObject line : objects(d.json, "lines")) {
                served |= startId == null ? line.get("startFenceId").getAsLong() == id
                        : line.get("startFenceId").getAsLong() == startId && line.get("endFenceId").getAsLong() == id;
            }
            if (served) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", id);
                m.put("name", fence.get("name").getAsString());
                m.put("coordinate", fence.get("coordinate"));
                list.add(m);
            }
        }
        return Backend.ok(list, list.size());
    }

    /** Every fence as a station. */
    private static Object stations(Backend b, Data d) {
        sync(b, d);
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonObject fence : objects(d.json, "fences")) {
            list.add(station(fence));
        }
        return Backend.ok(list, list.size());
    }

    /** A fence as the app's Station reads it. */
    static Map<String, Object> station(JsonObject fence) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", fence.get("id").getAsLong());
        m.put("stationName", string(fence, "name"));
        m.put("cityCode", string(fence, "cityCode"));
        m.put("latitude", fence.get("latitude").getAsDouble());
        m.put("longitude", fence.get("longitude").getAsDouble());
        m.put("address", string(fence, "address"));
        m.put("firstLetter", string(fence, "firstLetter"));
        return m;
    }

    // ---- schedules ----

    /** The schedules from one fence to another on a day ("yyyy-MM-dd", today to six days ahead), one entry per line. */
    private static Object schedules(Backend b, Data d, Request r) {
        sync(b, d);
        long startId = r.longParam("startStationId");
        long endId = r.longParam("endStationId");
        LocalDate day = day(r.param("day"));
        List<Map<String, Object>> list = new ArrayList<>();
        if (!inWindow(day)) {
            return Backend.ok(list, 0);
        }
        for (JsonObject line : objects(d.json, "lines")) {
            if (line.get("startFenceId").getAsLong() != startId || line.get("endFenceId").getAsLong() != endId) {
                continue;
            }
            List<Map<String, Object>> vos = new ArrayList<>();
            for (JsonObject slot : objects(line, "timeSlots")) {
                long timeSlotId = slot.get("id").getAsLong() * DAY_FACTOR + day.toEpochDay();
                int remain = remaining(b, d, slot, timeSlotId);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("lineId", line.get("id").getAsLong());
                m.put("lineName", line.get("name").getAsString());
                m.put("timeSlot", slot.get("timeSlot").getAsString());
                m.put("timeSlotId", timeSlotId);
                m.put("ticket", line.get("price").getAsDouble());
                m.put("stopTime", stopTime(d, slot, day));
                m.put("tickets", remain > d.setting("plentyAbove") ? -1 : remain);
                m.put("markingTicket", line.get("markingTicket").getAsInt());
                m.put("markingPrice", line.get("markingPrice").getAsString());
                m.put("day", day.toString());
                vos.add(m);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("scheduleQueryVos", vos);
            list.add(result);
        }
        return Backend.ok(list, list.size());
    }

    /** The most tickets one order of this schedule may take: the per-order limit or the seats left. */
    private static Object maxTicket(Backend b, Data d, Request r) {
        sync(b, d);
        long lineId = r.longParam("lineId");
        long timeSlotId = r.longParam("timeSlotId");
        JsonObject[] lineSlot = schedule(d, timeSlotId);
        if (lineSlot[0].get("id").getAsLong() != lineId) {
            throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "班次不存在");
        }
        return Backend.ok(Math.min(d.setting("maxTicketPerOrder"), remaining(b, d, lineSlot[1], timeSlotId)));
    }

    // ---- orders ----

    /** Books seats of a schedule for the caller: an unpaid order (status 1), its id the reply. */
    private static Object createOrder(Backend b, Data d, Request r) {
        State.Passenger caller = r.requireCaller();
        sync(b, d);
        long timeSlotId = r.longParam("timeSlotId");
        long startId = r.longParam("startStationId");
        long endId = r.longParam("endStationId");
        int tickets = r.intParam("ticketNumber");
        String phone = r.param("passengerPhone");
        JsonObject[] lineSlot = schedule(d, timeSlotId);
        JsonObject line = lineSlot[0];
        JsonObject slot = lineSlot[1];
        LocalDate day = LocalDate.ofEpochDay(timeSlotId % DAY_FACTOR);
        if (line.get("startFenceId").getAsLong() != startId || line.get("endFenceId").getAsLong() != endId) {
            throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "班次不存在");
        }
        if (phone == null || !phone.matches("\\d{11}")) {
            throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "请输入正确的手机号码");
        }
        if (stopTime(d, slot, day) * 1000L <= System.currentTimeMillis()) {
            throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "该班次已停止售票");
        }
        if (tickets < 1 || tickets > d.setting("maxTicketPerOrder")) {
            throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "已经是最大购买数了");
        }
        if (tickets > remaining(b, d, slot, timeSlotId)) {
            throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "余票不足");
        }
        List<Map<String, Object>> addresses;
        try {
            addresses = Backend.GSON.fromJson(r.param("orderAddress"),
                    new TypeToken<List<Map<String, Object>>>() {
                    }.getType());
        } catch (RuntimeException e) {
            addresses = null;
        }
        Map<String, Object> startAddr = address(addresses, 1);
        Map<String, Object> endAddr = address(addresses, 3);
        if (startAddr == null || endAddr == null) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        JsonObject startFence = byId(d.json, "fences", startId);
        JsonObject endFence = byId(d.json, "fences", endId);
        double money = tickets * line.get("price").getAsDouble();
        long now = System.currentTimeMillis() / 1000L;

        State.Order o = b.state().newOrder(caller.id, "carpool", UNPAID);
        Map<String, Object> f = o.fields;
        f.put("orderNo", "PC" + o.id);
        f.put("orderType", "carpool");
        f.put("money", money);
        Map<String, Object> fee = new LinkedHashMap<>();
        fee.put("budgetFee", money);
        fee.put("totalFee", money);
        fee.put("shouldPay", money);
        f.put("orderFee", fee);
        f.put("lineId", line.get("id").getAsLong());
        f.put("lineName", line.get("name").getAsString());
        f.put("timeSlotId", timeSlotId);
        f.put("timeSlot", slot.get("timeSlot").getAsString());
        f.put("bookTime", departure(slot, day));
        f.put("ticketNumber", tickets);
        f.put("startStationId", startId);
        f.put("startStationName", startFence.get("name").getAsString());
        f.put("endStationId", endId);
        f.put("endStationName", endFence.get("name").getAsString());
        f.put("startAddress", startAddr.get("address"));
        f.put("endAddress", endAddr.get("address"));
        f.put("orderAddressVos", addresses);
        f.put("passengerPhone", phone);
        f.put("passengerName", caller.name);
        f.put("orderRemark", r.param("orderRemark"));
        f.put("companyId", line.get("companyId").getAsLong());
        f.put("companyPhone", b.state().companyPhone(line.get("companyId").getAsLong()));
        f.put("payMinute", d.setting("payMinute"));
        f.put("waitMinute", d.setting("waitMinute"));
        f.put("created", now);
        f.put("driverId", 0L);
        f.put("arriveTime", 0L);
        f.put("finishTime", 0L);
        f.put("refundMoney", 0.0);
        synchronized (d) {
            d.orderIds.add(o.id);
        }
        sync(b, d);
        return Backend.ok(o.id);
    }

    /** One of the caller's carpool orders, as PincheOrder reads it (times in seconds). */
    private static Object queryOne(Backend b, Data d, Request r) {
        r.requireCaller();
        sync(b, d);
        return Backend.ok(PersenalServiceEndpoints.orderJson(
                r.callerOrder(r.longParam("orderId"), o -> "carpool".equals(o.serviceType))));
    }

    // ---- keeping orders up to date ----

    /**
     * Applies what happened to the carpool orders elsewhere (paid, cancelled, advanced) to their
     * status and fields.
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
                if (o.cancelled && o.status < CANCELLED) {
                    o.status = CANCELLED;
                } else if (!o.cancelled && o.status == UNPAID && o.paid) {
                    o.status = NEW;
                }
                if (o.status >= CANCELLED && o.paid && ((Number) f.get("refundMoney")).doubleValue() == 0) {
                    f.put("refundMoney", f.get("money"));
                }
                if (o.paid) {
                    ((Map<String, Object>) f.get("orderFee")).put("realPay", f.get("money"));
                }
                if (o.status >= ASSIGNED && o.status <= REVIEWED && ((Number) f.get("driverId")).longValue() == 0) {
                    JsonObject line = byId(d.json, "lines", ((Number) f.get("lineId")).longValue());
                    JsonObject driver = byId(d.json, "drivers", line.get("driverId").getAsLong());
                    for (String key : new String[]{"driverNickName", "driverPhone", "portraitPath", "vehicleNo",
                            "brand", "model", "vehicleColor", "photo"}) {
                        f.put(key, driver.get(key).getAsString());
                    }
                    f.put("star", driver.get("star").getAsDouble());
                    f.put("driverId", driver.get("id").getAsLong());
                }
                if (o.status == ARRIVED && ((Number) f.get("arriveTime")).longValue() == 0) {
                    f.put("arriveTime", now);
                }
                if ((o.status == FINISHED || o.status == REVIEWED) && ((Number) f.get("finishTime")).longValue() == 0) {
                    f.put("finishTime", now);
                }
                f.put("isCancelButton", o.status < 25 ? 1 : 0);
            }
        }
    }

    // ---- helpers ----

    /** Seats of the schedule not taken by orders that are not cancelled. */
    private static int remaining(Backend b, Data d, JsonObject slot, long timeSlotId) {
        List<Long> ids;
        synchronized (d) {
            ids = new ArrayList<>(d.orderIds);
        }
        return Math.max(0, slot.get("seats").getAsInt() - b.state().tickets(ids,
                o -> o.status < CANCELLED && ((Number) o.fields.get("timeSlotId")).longValue() == timeSlotId));
    }

    /** The line and the time slot of a schedule id; an unknown one is wrong input. */
    private static JsonObject[] schedule(Data d, long timeSlotId) {
        long slotId = timeSlotId / DAY_FACTOR;
        for (JsonObject line : objects(d.json, "lines")) {
            for (JsonObject slot : objects(line, "timeSlots")) {
                if (slot.get("id").getAsLong() == slotId) {
                    return new JsonObject[]{line, slot};
                }
            }
        }
        throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "班次不存在");
    }

    /** Departure of the time slot on the day, in seconds. */
    private static long departure(JsonObject slot, LocalDate day) {
        return seconds(day, slot.get("timeSlot").getAsString().split("-")[0]);
    }

    /** When booking closes: stopMinutes before departure, in seconds. */
    private static long stopTime(Data d, JsonObject slot, LocalDate day) {
        return departure(slot, day) - d.setting("stopMinutes") * 60L;
    }

    private static Map<String, Object> address(List<Map<String, Object>> addresses, int type) {
        if (addresses != null) {
            for (Map<String, Object> a : addresses) {
                if (a.get("type") instanceof Number && ((Number) a.get("type")).intValue() == type) {
                    return a;
                }
            }
        }
        return null;
    }

}
