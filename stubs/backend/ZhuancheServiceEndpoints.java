// Stands in for the app's backend server: the endpoints of com.quanora.zhuanche.ZhuancheService (special car and taxi).
package backend;

import com.evterel.component.network.ErrCode;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static backend.Json.number;
import static backend.Json.round;
import static backend.Times.now;

/**
 * Special car: businesses and car models of a company, the price from distance and time, orders
 * (kept in {@link State}, their JSON in {@link State.Order#fields}), the driver's place, cancel and
 * pay. The dispatch side moves an order on with {@link Backend#advance(long, int)}; the first query
 * after an accept gives the order its driver, and the first query after the trip ends settles the
 * fare (an order whose prepayment covers it is finished at once, status 35).
 * <p>
 * What the special car keeps beyond {@link State} lives in {@link Data}, one per backend; tests may
 * change it (businesses, prices, coupons, driver) before opening the screens. The balance payment
 * takes the money from the passenger's balance in {@link PersenalServiceEndpoints.Data}.
 */
public final class ZhuancheServiceEndpoints {

    /** Channel names the app pays with. */
    public static final String WECHAT = "CHANNEL_APP_WECHAT";
    public static final String ALIPAY = "CHANNEL_APP_ALI";
    public static final String BALANCE = "PAY_PASSENGER_BALANCE";
    /** payType of a prepayment (before dispatch); "" pays the fare. */
    public static final String PRE_PAY = "PRE_PAY_MENT";

    /** A car model and its price: base + perKm * km + perMin * minutes. */
    public static final class CarModel {
        public final long id;
        public final String name;
        public double base;
        public double perKm;
        public double perMin;

        public CarModel(long id, String name, double base, double perKm, double perMin) {
            this.id = id;
            this.name = name;
            this.base = base;
            this.perKm = perKm;
            this.perMin = perMin;
        }
    }

    /** A business (the app's businessId) with its models; a prepayment one is paid before dispatch. */
    public static final class Business {
        public final long id;
        public final String name;
        public String icon;
        public boolean prepayment;
        public final List<CarModel> models = new ArrayList<>();

        public Business(long id, String name, String icon, boolean prepayment, CarModel... models) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.prepayment = prepayment;
            this.models.addAll(Arrays.asList(models));
        }
    }

    /** Special-car data of one backend. */
    public static final class Data {
        /** Offered by every company data.json lists; a company it does not list has none. */
        public final List<Business> businesses = new ArrayList<>();
        /** Radius (km) the app looks for idle drivers in. */
        public double passengerDistance = 5;
        /** Notice the app shows female passengers above the addresses. */
        public String statusText = "夜间出行请注意安全,行程中可使用安全中心分享行程";
        /** Coupon id to the amount it takes off. */
        public final Map<Long, Double> coupons = new LinkedHashMap<>();
        /** The reward paySave answers (the app shows it when its id is above 0). */
        public Map<String, Object> reward = new LinkedHashMap<>();
        /** The driver every accepted order gets: the order JSON's driver fields. */
        public final Map<String, Object> driver = new LinkedHashMap<>();

        Data() {
            businesses.add(new Business(1, "专车", "icon/special.png", false,
                    new CarModel(11, "经济型", 10, 2.5, 0.5),
                    new CarModel(12, "舒适型", 14, 3.2, 0.6),
                    new CarModel(13, "商务型", 20, 4.0, 0.8)));
            businesses.add(new Business(2, "接送机", "icon/airport.png", true,
                    new CarModel(21, "舒适型", 30, 3.2, 0.6),
                    new CarModel(22, "商务型", 40, 4.0, 0.8)));
            reward.put("id", 0);
            driver.put("driverId", 501L);
            driver.put("driverNickName", "王师傅");
            driver.put("driverName", "王师傅");
            driver.put("driverPhone", "13800000501");
            Map<String, Object> vehicle = new LinkedHashMap<>();
            vehicle.put("vehicleNo", "浙A·D1234");
            vehicle.put("brand", "大众");
            vehicle.put("model", "帕萨特");
            vehicle.put("vehicleColor", "黑色");
            vehicle.put("photo", "");
            driver.put("vehicleVo", vehicle);
            Map<String, Object> driverVo = new LinkedHashMap<>();
            driverVo.put("star", 4.9);
            driverVo.put("portraitPath", "");
            driver.put("driverVo", driverVo);
        }

        public synchronized Business business(long id) {
            for (Business b : businesses) {
                if (b.id == id) {
                    return b;
                }
            }
            return null;
        }
    }

    private ZhuancheServiceEndpoints() {
    }

    /** The special-car data of this backend. */
    public static Data data(Backend b) {
        return b.data(Data.class, Data::new);
    }

    static void register(Backend b) {
        Data d = data(b);
        b.route("GET", "api/v1/taxi_online/passenger/config", r -> config(d));
        b.route("POST", "api/v1/resources/passenger/paySave", r -> paySave(d, r));
        b.route("GET", "api/v1/taxi_online/passenger/status", r -> Backend.ok(d.statusText));
        b.route("POST", "api/v1/taxi_online/order/cancel", r -> cancel(r));
        b.route("POST", "api/v1/taxi_online/order/create", r -> create(b, d, r));
        b.route("GET", "api/v1/taxi_online/order/budget", r -> budget(b, d, r));
        b.route("GET", "api/v1/taxi_online/order/query", r -> query(b, d, r));
        b.route("GET", "api/v1/taxi_online/driver/info", r -> driverInfo(d, r));
        b.route("GET", "api/v1/taxi_online/driver/location", r -> driverLocation(b, d, r));
        b.route("GET", "api/v1/taxi_online/passenger/business", r -> businesses(b, d, r));
        b.route("POST", "api/v1/taxi_online/order/pay", r -> pay(b, d, r));
    }

    // ---- settings ----

    private static Object config(Data d) {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("passengerDistance", d.passengerDistance);
        return Backend.ok(config);
    }

    private static Object paySave(Data d, Request r) {
        r.intParam("type");
        return Backend.ok(d.reward);
    }

    /** The businesses of a company data.json lists (none for another). */
    private static Object businesses(Backend b, Data d, Request r) {
        long companyId = r.longParam("companyId");
        List<Map<String, Object>> list = new ArrayList<>();
        if (company(b, companyId) != null) {
            synchronized (d) {
                for (Business business : d.businesses) {
                    list.add(businessJson(business));
                }
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("companyBusinessVos", list);
        return Backend.ok(result);
    }

    private static Map<String, Object> businessJson(Business business) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", business.id);
        m.put("name", business.name);
        m.put("icon", business.icon);
        List<Map<String, Object>> models = new ArrayList<>();
        for (CarModel model : business.models) {
            Map<String, Object> mm = new LinkedHashMap<>();
            mm.put("id", model.id);
            mm.put("name", model.name);
            models.add(mm);
        }
        m.put("models", models);
        return m;
    }

    // ---- price ----

    /** Price of the model for the distance (km) and time (minutes), less the coupon. */
    private static Object budget(Backend b, Data d, Request r) {
        long businessId = r.longParam("businessId");
        long companyId = r.longParam("companyId");
        double distance = r.doubleParam("distance");
        long modelId = r.longParam("modelId");
        long time = r.longParam("time");
        long couponId = r.param("couponId") == null ? 0 : r.longParam("couponId");
        Business business = d.business(businessId);
        CarModel model = model(business, modelId);
        if (company(b, companyId) == null || model == null || distance < 0 || time < 0) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        double total = round(model.base + model.perKm * distance + model.perMin * time);
        Double couponFee = couponId == 0 ? null : d.coupons.get(couponId);
        Map<String, Object> budget = new LinkedHashMap<>();
        budget.put("budgetFee", round(Math.max(0, total - (couponFee == null ? 0 : couponFee))));
        budget.put("couponId", couponFee == null ? 0 : couponId);
        budget.put("couponFee", couponFee == null ? 0 : Math.min(total, couponFee));
        budget.put("prepayment", business.prepayment);
        return Backend.ok(budget);
    }

    // ---- orders ----

    /** Creates the caller's order (status 1, waiting for a driver) and answers its id. */
    private static Object create(Backend b, Data d, Request r) {
        State.Passenger caller = r.requireCaller();
        long companyId = r.longParam("companyId");
        Business business = d.business(r.longParam("businessId"));
        CarModel model = model(business, r.longParam("modelId"));
        double budgetFee = r.doubleParam("budgetFee");
        double couponFee = r.param("couponFee") == null ? 0 : r.doubleParam("couponFee");
        String phone = r.param("passengerPhone");
        List<Map<String, Object>> addresses = Json.addresses(r.param("orderAddress"));
        String serviceType = r.param("serviceType") == null ? "special" : r.param("serviceType");
        if (r.longParam("passengerId") != caller.id || company(b, companyId) == null || model == null
                || addresses == null || budgetFee < 0 || phone == null || phone.trim().isEmpty()
                || !("special".equals(serviceType) || "taxi".equals(serviceType))) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        State.Order order = b.state().newOrder(caller.id, serviceType, 1);
        synchronized (order) {
            Map<String, Object> f = order.fields;
            f.put("orderNo", "ZC" + order.id);
            f.put("created", now());
            f.put("bookTime", r.longParam("bookTime"));
            f.put("companyId", companyId);
            f.put("businessId", business.id);
            f.put("modelId", model.id);
            f.put("passengerName", r.param("passengerName"));
            f.put("passengerPhone", phone);
            f.put("prepayment", business.prepayment);
            f.put("couponId", r.param("couponId") == null ? 0 : r.longParam("couponId"));
            f.put("time", r.param("time") == null ? 0 : r.intParam("time"));
            f.put("distance", r.param("distance") == null ? 0 : r.doubleParam("distance"));
            f.put("orderAddressVos", addresses);
            f.put("prepaidFee", 0.0);
            f.put("driverId", 0L);
            Map<String, Object> fee = new LinkedHashMap<>();
            fee.put("budgetFee", budgetFee);
            fee.put("totalFee", round(budgetFee + couponFee));
            fee.put("couponFee", couponFee);
            fee.put("shouldPay", budgetFee);
            fee.put("realPay", 0.0);
            f.put("orderFee", fee);
        }
        return Backend.ok(order.id);
    }

    /** The caller's special-car or taxi order, brought up to date (driver, fare). */
    private static Object query(Backend b, Data d, Request r) {
        State.Order order = own(r, r.longParam("orderId"));
        synchronized (order) {
            update(b, d, order);
            return Backend.ok(PersenalServiceEndpoints.orderJson(order));
        }
    }

    /** Cancels the caller's order while the trip has not started. */
    private static Object cancel(Request r) {
        State.Order order = own(r, r.longParam("orderId"));
        synchronized (order) {
            if (!cancellable(order)) {
                throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
            }
            order.status = 45;
            order.cancelled = true;
        }
        return Backend.ok(null);
    }

    /** Whether the passenger may still cancel: not cancelled and the trip not started (below 25). */
    public static boolean cancellable(State.Order order) {
        return !order.cancelled && order.status < 25;
    }

    /**
     * Pays the prepayment (a prepayment order before dispatch) or the fare (after the trip). The
     * balance pays at once; WeChat and Alipay answer what their apps need and leave it unpaid.
     */
    private static Object pay(Backend b, Data d, Request r) {
        State.Passenger caller = r.requireCaller();
        State.Order order = own(r, r.longParam("orderId"));
        String channel = r.param("channel");
        boolean pre = PRE_PAY.equals(r.param("payType"));
        double amount;
        synchronized (order) {
            update(b, d, order);
            Map<String, Object> fee = fee(order);
            if (order.cancelled || order.paid) {
                throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
            }
            if (pre) {
                if (!Boolean.TRUE.equals(order.fields.get("prepayment")) || order.status >= 30) {
                    throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
                }
                amount = number(fee.get("budgetFee"));
            } else {
                if (order.status != 30) {
                    throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
                }
                amount = number(fee.get("shouldPay"));
            }
            if (BALANCE.equals(channel)) {
                PersenalServiceEndpoints.Data personal = PersenalServiceEndpoints.data(b);
                synchronized (personal) {
                    if (personal.account(caller.id).balance < amount) {
                        throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "余额不足");
                    }
                    personal.addFlow(caller.id, pre ? "专车预付" : "专车支付", -amount);
                }
                paid(order, amount, pre);
                return Backend.ok(null);
            }
        }
        String tradeNo = "Z" + order.id + "-" + UUID.randomUUID().toString().substring(0, 8);
        return Backend.ok(CommonServiceEndpoints.payData(channel, tradeNo, amount));
    }

    /** A payment arrived: a prepayment leaves the order waiting, the fare finishes it (35). */
    private static void paid(State.Order order, double amount, boolean pre) {
        Map<String, Object> fee = fee(order);
        if (pre) {
            order.fields.put("prepaidFee", amount);
            order.paid = true;
        } else {
            fee.put("shouldPay", 0.0);
            order.paid = true;
            order.status = 35;
        }
        fee.put("realPay", round(number(fee.get("realPay")) + amount));
    }

    /**
     * Gives an accepted order its driver, and settles the fare the first time the trip is seen
     * ended: the prepayment is taken off; nothing left to pay finishes the order. An order the
     * common cancel endpoint cancelled becomes 45.
     */
    private static void update(Backend b, Data d, State.Order order) {
        if (order.cancelled) {
            order.status = 45;
        }
        if (order.status >= 5 && order.status != 45 && !order.cancelled && number(order.fields.get("driverId")) == 0) {
            synchronized (d) {
                order.fields.putAll(copy(d.driver));
            }
            Map<String, Object> company = company(b, (long) number(order.fields.get("companyId")));
            if (company != null && company.get("telephone") != null) {
                order.fields.put("companyPhone", company.get("telephone"));
            }
        }
        if (order.status == 30 && !order.cancelled && !Boolean.TRUE.equals(order.fields.get("settled"))) {
            order.fields.put("settled", true);
            Map<String, Object> fee = fee(order);
            double prepaid = number(order.fields.get("prepaidFee"));
            double shouldPay = round(Math.max(0, number(fee.get("budgetFee")) - prepaid));
            fee.put("shouldPay", shouldPay);
            order.paid = false;
            if (shouldPay <= 0) {
                order.paid = true;
                order.status = 35;
            }
        }
    }

    // ---- driver ----

    private static Object driverInfo(Data d, Request r) {
        long driverId = r.longParam("driverId");
        synchronized (d) {
            if (number(d.driver.get("driverId")) != driverId) {
                throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
            }
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("id", driverId);
            info.put("name", d.driver.get("driverName"));
            info.put("phone", d.driver.get("driverPhone"));
            return Backend.ok(info);
        }
    }

    /**
     * Where the driver of the caller's running order is: near the pickup until the trip starts,
     * halfway during it, at the destination after.
     */
    private static Object driverLocation(Backend b, Data d, Request r) {
        State.Passenger caller = r.requireCaller();
        long driverId = r.longParam("driverId");
        State.Order running = null;
        for (State.Order o : b.state().orders(caller.id)) {
            if (!o.cancelled && number(o.fields.get("driverId")) == driverId && driverId != 0) {
                running = o;
            }
        }
        if (running == null) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        double[] start;
        double[] end;
        synchronized (running) {
            start = point(running, 1);
            end = point(running, 3);
        }
        double lat;
        double lng;
        if (running.status <= 20) {
            lat = start[0] + (running.status < 20 ? 0.005 : 0.0002);
            lng = start[1] + (running.status < 20 ? 0.005 : 0.0002);
        } else if (running.status == 25) {
            lat = (start[0] + end[0]) / 2;
            lng = (start[1] + end[1]) / 2;
        } else {
            lat = end[0];
            lng = end[1];
        }
        Map<String, Object> loc = new LinkedHashMap<>();
        loc.put("latitude", lat);
        loc.put("longitude", lng);
        loc.put("bearing", 90.0f);
        return Backend.ok(loc);
    }

    // ---- helpers ----

    /** The caller's special-car or taxi order: none is ORDER_IS_NULL, another's QUERY_VALIDATE. */
    private static State.Order own(Request r, long orderId) {
        return r.callerOrder(orderId, o -> "special".equals(o.serviceType) || "taxi".equals(o.serviceType));
    }

    private static Map<String, Object> company(Backend b, long companyId) {
        JsonObject c = b.state().company(companyId);
        return c == null ? null : Json.map(c);
    }

    private static CarModel model(Business business, long modelId) {
        if (business == null) {
            return null;
        }
        for (CarModel model : business.models) {
            if (model.id == modelId) {
                return model;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static double[] point(State.Order order, int type) {
        Object list = order.fields.get("orderAddressVos");
        if (list instanceof List) {
            for (Object o : (List<Object>) list) {
                Map<String, Object> loc = (Map<String, Object>) o;
                if (number(loc.get("type")) == type) {
                    return new double[]{number(loc.get("latitude")), number(loc.get("longitude"))};
                }
            }
        }
        return new double[]{0, 0};
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> fee(State.Order order) {
        return (Map<String, Object>) order.fields.get("orderFee");
    }

    /** A copy one map level deep, so orders do not share the driver's maps. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> m) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            copy.put(e.getKey(), e.getValue() instanceof Map
                    ? new LinkedHashMap<>((Map<String, Object>) e.getValue()) : e.getValue());
        }
        return copy;
    }
}
