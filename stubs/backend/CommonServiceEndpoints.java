// Stands in for the app's backend server: the endpoints of com.evterel.common.CommonService and the captcha image.
package backend;

import com.evterel.component.network.ErrCode;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static backend.Json.string;

/**
 * Start (company of a location, home mode), login (captcha image, SMS code, login, token refresh),
 * home (businesses, ads, pay channels, profile, unread counts, new coupons, invite rewards), region
 * list, and the order actions every module shares (cancel, feedback, pay, delete, refund detail,
 * running orders), scan-to-buy, nearby drivers, coupons and airport lines.
 * <p>
 * Login: {@code GET api/v1/system/captcha/code/{randomStr}} draws a 4-digit code as a PNG
 * ({@link #captchaCode}); {@code sms/send} with that code "sends" a 6-digit SMS code, kept per phone
 * ({@link #lastSmsCode}); login takes only that code (blank or wrong: the app's error code
 * {@link ErrCode#QUERY_VALIDATE_ERR}, "验证码错误"). The captcha image reply is a {@code byte[]}:
 * Backend.serve must write it as is (Content-Type image/png).
 * <p>
 * What this keeps beyond {@link State} lives in {@link Data}, one per backend; tests may change it
 * (home mode, businesses, ads, rewards, pay channels, scan drivers) before opening the screens. Pay
 * by balance takes the money from the passenger's balance in {@link PersenalServiceEndpoints.Data};
 * WeChat and Alipay answer what their apps need and leave the order unpaid.
 */
public final class CommonServiceEndpoints {

    /** Home modes (CompanyInfo.modeType as JumpUtil reads it). */
    public static final int MODE_TILES = 1;
    public static final int MODE_TABS = 2;

    public static final String WECHAT = "CHANNEL_APP_WECHAT";
    public static final String ALIPAY = "CHANNEL_APP_ALI";
    public static final String BALANCE = "PAY_PASSENGER_BALANCE";

    /** Profile fields the login does not hold. */
    public static final class Profile {
        /** 0 not set, 1 male, 2 female. */
        public int sex;
        public int version = 1;
        public String avatar = "";
        public int isInvitation = 1;
        public String urgentName = "";
        public String urgentPhone = "";
    }

    /** Common data of one backend. */
    public static final class Data {
        /** What getModeType answers: {@link #MODE_TILES} or {@link #MODE_TABS}. */
        public int modeType = MODE_TILES;
        public boolean aliPay = true;
        public boolean weChat = true;
        public boolean balance = true;
        /** 1: a passenger without name and sex is asked for them before ride hailing. */
        public int sexConfig = 1;
        /** Businesses of the home screen: label, value, icon. */
        public final List<Map<String, Object>> homeInfos = new ArrayList<>();
        /** Ads: advertisementImg, elasticFrame, urlAddress, sort, displayPosition (1 banner, 2 popup, 3 both). */
        public final List<Map<String, Object>> ads = new ArrayList<>();
        public final List<String> cancelReasons = new ArrayList<>();
        /** The reward of a passenger's first login (a RecordResource), or null for none. */
        public Map<String, Object> registerReward = new LinkedHashMap<>();
        /** The reward of a share (id above 0 shows it), or null for none. */
        public Map<String, Object> inviteReward = new LinkedHashMap<>();
        /** The invite link: url, title, minTitle, picture. */
        public final Map<String, Object> shareUrl = new LinkedHashMap<>();
        /** Unread notice count; null: every notice of the personal data. */
        public Integer unreadNotices;
        /** Drivers whose QR code sells tickets: driverId → driverName, portraitPath, lineId, scheduleId, isRest. */
        public final Map<Long, Map<String, Object>> scanDrivers = new LinkedHashMap<>();
        /** Idle drivers shown around the passenger. */
        public int nearDrivers = 3;
        /** Airport lines; null: one per carpool line. */
        public List<Map<String, Object>> airLines;
        /** Shares reported (type, phone, passengerId, name). */
        public final List<Map<String, Object>> invites = new ArrayList<>();
        /** Scans reported: driver ids. */
        public final List<Long> scans = new ArrayList<>();

        private final Map<String, String> captchas = new LinkedHashMap<>();
        /** phone → {code, randomStr} */
        private final Map<String, String[]> smsCodes = new LinkedHashMap<>();
        private final Map<String, Long> passengerByPhone = new LinkedHashMap<>();
        private final Map<Long, Profile> profiles = new LinkedHashMap<>();
        private final Map<Long, List<Map<String, Object>>> newCoupons = new LinkedHashMap<>();
        /** passenger → company ids chosen, latest first */
        private final Map<Long, List<Long>> commonAreas = new LinkedHashMap<>();
        private long nextId = 1;

        Data(Backend b) {
            for (JsonElement c : b.state().list("companies")) {
                JsonObject company = c.getAsJsonObject();
                if (company.has("modeType")) {
                    modeType = company.get("modeType").getAsInt();
                    break;
                }
            }
            homeInfos.add(homeInfo("专车", "special", "icon/special.png"));
            homeInfos.add(homeInfo("城际专线", "cityline", "icon/cityline.png"));
            homeInfos.add(homeInfo("城际拼车", "carpool", "icon/carpool.png"));
            homeInfos.add(homeInfo("定制班车", "country", "icon/country.png"));
            homeInfos.add(homeInfo("机场专线", "airline", "icon/airline.png"));
            ads.add(ad("adv/banner1.png", "", 1, 1));
            ads.add(ad("adv/banner2.png", "https://h5.tripservice.example/activity", 2, 1));
            cancelReasons.addAll(java.util.Arrays.asList("行程有变,暂不需要用车", "司机要求取消", "等待时间太长", "信息填写错误"));
            registerReward.put("id", 0L);
            registerReward.put("activityType", 1);
            registerReward.put("activityTips", "注册成功,送您一张新人券");
            registerReward.put("resourcesName", "新人专享券");
            registerReward.put("resourcesType", 2);
            registerReward.put("discount", "0");
            registerReward.put("deductible", "10");
            inviteReward.put("id", 0L);
            inviteReward.put("activityType", 3);
            inviteReward.put("activityTips", "分享成功,送您一张优惠券");
            inviteReward.put("resourcesName", "邀请奖励券");
            inviteReward.put("resourcesType", 1);
            inviteReward.put("discount", "8");
            inviteReward.put("deductible", "0");
            shareUrl.put("url", "https://h5.tripservice.example/invite");
            shareUrl.put("title", "邀请好友一起出行");
            shareUrl.put("minTitle", "注册即送新人券");
            shareUrl.put("picture", "");
            Map<String, Object> driver = new LinkedHashMap<>();
            driver.put("driverName", "赵师傅");
            driver.put("portraitPath", "");
            driver.put("lineId", 21L);
            driver.put("scheduleId", 31L);
            driver.put("isRest", 0);
            scanDrivers.put(601L, driver);
        }

        synchronized long nextId() {
            return nextId++;
        }

        /** The code the captcha image of randomStr shows, or null. */
        public synchronized String captchaCode(String randomStr) {
            return captchas.get(randomStr);
        }

        /** The SMS code last "sent" to phone, or null. */
        public synchronized String lastSmsCode(String phone) {
            String[] sms = smsCodes.get(phone);
            return sms == null ? null : sms[0];
        }

        public synchronized Profile profile(long passengerId) {
            Profile p = profiles.get(passengerId);
            if (p == null) {
                p = new Profile();
                profiles.put(passengerId, p);
            }
            return p;
        }

        /** Queues a coupon (a RecordResource) that the home screen shows once. */
        public synchronized void addNewCoupon(long passengerId, Map<String, Object> recordResource) {
            newCoupons.computeIfAbsent(passengerId, k -> new ArrayList<>()).add(recordResource);
        }

        synchronized List<Map<String, Object>> takeNewCoupons(long passengerId) {
            List<Map<String, Object>> list = newCoupons.remove(passengerId);
            return list == null ? new ArrayList<>() : list;
        }

        synchronized void chose(long passengerId, long companyId) {
            List<Long> list = commonAreas.computeIfAbsent(passengerId, k -> new ArrayList<>());
            list.remove(companyId);
            list.add(0, companyId);
        }

        synchronized List<Long> chosen(long passengerId) {
            List<Long> list = commonAreas.get(passengerId);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private CommonServiceEndpoints() {
    }

    /** The common data of this backend. */
    public static Data data(Backend b) {
        return b.data(Data.class, () -> new Data(b));
    }

    /** The SMS code last sent to phone, or null. */
    public static String lastSmsCode(Backend b, String phone) {
        return data(b).lastSmsCode(phone);
    }

    /** The code the captcha image of randomStr shows, or null. */
    public static String captchaCode(Backend b, String randomStr) {
        return data(b).captchaCode(randomStr);
    }

    static void register(Backend b) {
        Data d = data(b);
        b.route("GET", "api/v1/system/captcha/code/{randomStr}", r -> captcha(d, r));
        b.route("GET", "api/v1/resources/company/byLocation", r -> company(b, r));
        b.route("GET", "api/v1/system/config/passenger/modeType", r -> Backend.ok(d.modeType));
        b.route("GET", "api/v1/finance/passenger/payType", r -> payType(d));
        b.route("GET", "api/v1/resources/passenger/info/{passengerId}", r -> passengerInfo(b, d, r));
        b.route("POST", "api/v1/resources/passenger/refreshToken", r -> refreshToken(b, d, r));
        b.route("GET", "api/v1/order/feedback/count", r -> feedbackCount(b, r));
        b.route("GET", "api/v1/message/notice/passenger/unread", r -> unread(b, d, r));
        b.route("GET", "api/v1/system/mqtt/config", r -> b.mqtt().config(r));
        b.route("GET", "api/v1/system/config/passenger/sex", r -> Backend.ok(d.sexConfig));
        b.route("GET", "api/v1/resources/passenger/advertisement", r -> Backend.ok(d.ads, d.ads.size()));
        b.route("GET", "api/v1/resources/passenger/coupon/new", r -> newCoupons(d, r));
        b.route("GET", "api/v1/resources/passenger/business", r -> Backend.ok(d.homeInfos, d.homeInfos.size()));
        b.route("POST", "api/v1/resources/passenger/invite", r -> invite(d, r));
        b.route("GET", "api/v1/resources/passenger/isLogin", r -> isLogin(b, d, r));
        b.route("POST", "api/v1/resources/passenger/login", r -> login(b, d, r));
        b.route("POST", "api/v1/system/sms/send", r -> sendSms(d, r));
        b.route("GET", "api/v1/order/passenger/cancelReason", r -> cancelReasons(d, r));
        b.route("POST", "api/v1/order/passenger/cancel", r -> cancel(r));
        b.route("POST", "api/v1/order/feedback/save", r -> feedback(b, r));
        b.route("POST", "api/v1/finance/passenger/order/pay", r -> pay(b, r));
        b.route("GET", "api/v1/carpool/passenger/order/refundDetail", r -> refundDetail(r));
        b.route("GET", "api/v1/bus/country/passenger/order/refundDetail", r -> refundDetail(r));
        b.route("GET", "api/v1/resources/company/region", r -> regions(b));
        b.route("GET", "api/v1/resources/passenger/commonArea", r -> commonAreas(b, d, r));
        b.route("GET", "api/v1/bus/country/passenger/scan/queryByDriver", r -> scan(b, d, r));
        b.route("POST", "api/v1/bus/country/passenger/scan/codeTime", r -> scanTime(d, r));
        b.route("GET", "api/v1/resources/passenger/shareUrl", r -> Backend.ok(d.shareUrl));
        b.route("POST", "api/v1/resources/passenger/update", r -> updateInfo(d, r));
        b.route("POST", "api/v1/order/passenger/delete", r -> delete(r));
        b.route("GET", "api/v1/resources/driver/nearby", r -> nearDrivers(d, r));
        b.route("GET", "api/v1/resources/passenger/coupon/list", r -> coupons(b, r));
        b.route("GET", "api/v1/order/passenger/running", r -> running(b, r));
        b.route("GET", "api/v1/carpool/passenger/line/airport", r -> airLines(b, d));
    }

    // ---- start ----

    /** The company of the location: same city and district first, then the same city; none: no business. */
    private static Object company(Backend b, Request r) {
        r.doubleParam("latitude");
        r.doubleParam("longitude");
        String cityCode = r.param("cityCode");
        String adCode = r.param("adCode");
        JsonObject inCity = null;
        for (JsonElement e : b.state().list("companies")) {
            JsonObject c = e.getAsJsonObject();
            if (!string(c, "cityCode").equals(cityCode)) {
                continue;
            }
            if (string(c, "adCode").equals(adCode)) {
                return Backend.ok(c);
            }
            if (inCity == null) {
                inCity = c;
            }
        }
        if (inCity == null) {
            throw Backend.error(ErrCode.UNOPENED_BUSINESS_ERR);
        }
        return Backend.ok(inCity);
    }

    private static Object payType(Data d) {
        Map<String, Object> payType = new LinkedHashMap<>();
        payType.put("aliPay", d.aliPay);
        payType.put("weChat", d.weChat);
        payType.put("balance", d.balance);
        return Backend.ok(payType);
    }

    // ---- login ----

    /** A new 4-digit code for randomStr, drawn as a PNG. */
    private static Object captcha(Data d, Request r) throws IOException {
        String randomStr = r.pathParam("randomStr");
        String code = digits(4);
        synchronized (d) {
            d.captchas.put(randomStr, code);
        }
        return png(code);
    }

    /** Sends an SMS code when the captcha of randomStr is answered; each captcha answers once. */
    private static Object sendSms(Data d, Request r) {
        String phone = r.param("phone");
        String randomStr = r.param("randomStr");
        String answer = r.param("captchaCode");
        if (phone == null || !phone.matches("\\d{11}")) {
            throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "手机号码格式不正确");
        }
        synchronized (d) {
            String code = randomStr == null ? null : d.captchas.remove(randomStr);
            if (code == null || answer == null || !code.equalsIgnoreCase(answer.trim())) {
                throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "图形验证码错误");
            }
            d.smsCodes.put(phone, new String[]{digits(6), randomStr});
        }
        return Backend.ok(null);
    }

    /** Whether the phone's passenger is logged in (on another device). */
    private static Object isLogin(Backend b, Data d, Request r) {
        r.intParam("type");
        String phone = r.param("phone");
        Long id;
        synchronized (d) {
            id = d.passengerByPhone.get(phone);
        }
        State.Passenger p = id == null ? null : b.state().passenger(id);
        return Backend.ok(p != null && p.token != null);
    }

    /** Logs in with the SMS code sent to the phone for this randomStr; the code is used up. */
    private static Object login(Backend b, Data d, Request r) {
        String phone = r.param("phone");
        String code = r.param("smsCode");
        String randomStr = r.param("randomStr");
        synchronized (d) {
            String[] sms = phone == null ? null : d.smsCodes.get(phone);
            if (code == null || code.trim().isEmpty() || sms == null || !sms[0].equals(code.trim())
                    || !sms[1].equals(randomStr)) {
                throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "验证码错误");
            }
            d.smsCodes.remove(phone);
        }
        boolean first;
        synchronized (d) {
            first = !d.passengerByPhone.containsKey(phone);
        }
        State.Passenger p = b.state().login(phone, r.appKey());
        synchronized (d) {
            d.passengerByPhone.put(phone, p.id);
        }
        d.profile(p.id);
        Map<String, Object> consumer = new LinkedHashMap<>();
        consumer.put("id", p.id);
        consumer.put("token", p.token);
        consumer.put("name", p.name);
        consumer.put("phone", p.phone);
        if (first && d.registerReward != null) {
            Map<String, Object> reward = new LinkedHashMap<>(d.registerReward);
            reward.put("id", d.nextId());
            consumer.put("recordResourceVo", reward);
        }
        return Backend.ok(consumer);
    }

    /** The caller's token bound to another company; the token itself stays valid. */
    private static Object refreshToken(Backend b, Data d, Request r) {
        State.Passenger caller = r.requireCaller();
        long companyId = r.longParam("companyId");
        if (!caller.token.equals(r.param("token"))) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        if (b.state().company(companyId) != null) {
            d.chose(caller.id, companyId);
        }
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("token", caller.token);
        return Backend.ok(token);
    }

    // ---- home ----

    private static Object passengerInfo(Backend b, Data d, Request r) {
        State.Passenger caller = r.requireCaller(r.longPath("passengerId"));
        Profile profile = d.profile(caller.id);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", caller.id);
        info.put("name", caller.name == null || caller.name.isEmpty() ? null : caller.name);
        info.put("phone", caller.phone);
        info.put("avatar", profile.avatar);
        info.put("sex", profile.sex);
        info.put("urgentName", profile.urgentName);
        info.put("urgentPhone", profile.urgentPhone);
        info.put("realNameStatus", PersenalServiceEndpoints.realNameStatus(b, caller.id));
        info.put("version", profile.version);
        info.put("isInvitation", profile.isInvitation);
        return Backend.ok(info);
    }

    /**
     * Name, sex and avatar, each optional (the name and avatar screens send only theirs, the sex
     * dialog both name and sex); the version must be the one the app last read.
     */
    private static Object updateInfo(Data d, Request r) {
        State.Passenger caller = r.requireCaller(r.longParam("id"));
        int version = r.intParam("version");
        String sex = r.param("sex");
        String name = r.param("name");
        String avatar = r.param("avatar");
        if ((name == null && sex == null && avatar == null) || (name != null && name.trim().isEmpty())
                || (sex != null && !sex.equals("1") && !sex.equals("2"))) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        Profile profile = d.profile(caller.id);
        synchronized (profile) {
            if (profile.version != version) {
                throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "信息已变更,请刷新后重试");
            }
            if (name != null) {
                caller.name = name.trim();
            }
            if (sex != null) {
                profile.sex = Integer.parseInt(sex);
            }
            if (avatar != null) {
                profile.avatar = avatar;
            }
            profile.version++;
        }
        return Backend.ok(null);
    }

    /** Feedback entries with an answer not yet read (isRead 1). */
    private static Object feedbackCount(Backend b, Request r) {
        State.Passenger caller = r.requireCaller(r.longParam("passengerId"));
        int count = 0;
        PersenalServiceEndpoints.Data personal = PersenalServiceEndpoints.data(b);
        synchronized (personal) {
            for (Map<String, Object> f : personal.account(caller.id).feedback) {
                if ("1".equals(String.valueOf(f.get("isRead")))) {
                    count++;
                }
            }
        }
        return Backend.ok(count);
    }

    private static Object unread(Backend b, Data d, Request r) {
        r.requireCaller();
        Map<String, Object> reply = Backend.reply(1, "success", null);
        reply.put("data", d.unreadNotices != null ? d.unreadNotices : PersenalServiceEndpoints.data(b).notices.size());
        return reply;
    }

    /** Coupons granted since the last call, each once. */
    private static Object newCoupons(Data d, Request r) {
        State.Passenger caller = r.requireCaller();
        List<Map<String, Object>> list = d.takeNewCoupons(caller.id);
        return Backend.ok(list, list.size());
    }

    /** Records a share and answers its reward. */
    private static Object invite(Data d, Request r) {
        State.Passenger caller = r.requireCaller(r.longParam("passengerId"));
        Map<String, Object> invite = new LinkedHashMap<>();
        invite.put("type", r.intParam("type"));
        invite.put("phone", r.param("phone"));
        invite.put("passengerId", caller.id);
        invite.put("name", r.param("name"));
        synchronized (d) {
            d.invites.add(invite);
        }
        Map<String, Object> reward = new LinkedHashMap<>();
        reward.put("id", 0L);
        if (d.inviteReward != null) {
            reward.putAll(d.inviteReward);
            reward.put("id", d.nextId());
        }
        return Backend.ok(reward);
    }

    // ---- region ----

    /** Cities that have companies, each with its companies' areas. */
    private static Object regions(Backend b) {
        Map<String, Map<String, Object>> cities = new LinkedHashMap<>();
        for (JsonElement e : b.state().list("companies")) {
            JsonObject c = e.getAsJsonObject();
            String cityCode = string(c, "cityCode");
            Map<String, Object> city = cities.get(cityCode);
            if (city == null) {
                city = new LinkedHashMap<>();
                String name = string(c, "city");
                for (JsonElement ce : b.state().list("cities")) {
                    if (string(ce.getAsJsonObject(), "cityCode").equals(cityCode)) {
                        name = string(ce.getAsJsonObject(), "city");
                    }
                }
                city.put("cityFirstPinyin", firstLetter(name));
                city.put("city", name);
                city.put("cityCode", cityCode);
                city.put("simpleCompanyAreaVoList", new ArrayList<Map<String, Object>>());
                cities.put(cityCode, city);
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> areas = (List<Map<String, Object>>) city.get("simpleCompanyAreaVoList");
            areas.add(area(c));
        }
        List<Map<String, Object>> list = new ArrayList<>(cities.values());
        return Backend.ok(list, list.size());
    }

    /** Up to three areas the caller chose before, latest first. */
    private static Object commonAreas(Backend b, Data d, Request r) {
        State.Passenger caller = r.requireCaller(r.longParam("passengerId"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (long companyId : d.chosen(caller.id)) {
            JsonObject c = b.state().company(companyId);
            if (c != null && list.size() < 3) {
                list.add(area(c));
            }
        }
        return Backend.ok(list, list.size());
    }

    private static Map<String, Object> area(JsonObject company) {
        Map<String, Object> area = new LinkedHashMap<>();
        area.put("area", string(company, "area"));
        area.put("city", string(company, "city"));
        area.put("cityCode", string(company, "cityCode"));
        area.put("adCode", string(company, "adCode"));
        area.put("companyId", company.get("id").getAsLong());
        return area;
    }

    // ---- orders ----

    private static Object cancelReasons(Data d, Request r) {
        r.callerOrder(r.longParam("orderId"));
        r.intParam("type");
        List<Map<String, Object>> list = new ArrayList<>();
        for (String reason : d.cancelReasons) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("tagContent", reason);
            list.add(m);
        }
        return Backend.ok(list, list.size());
    }

    /** Cancels with a reason, once; the order's module refunds and moves the status on. */
    private static Object cancel(Request r) {
        State.Order order = r.callerOrder(r.longParam("orderId"));
        String reason = r.param("reason");
        if (reason == null || reason.trim().isEmpty()) {
            throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "请选择或输入取消缘由");
        }
        synchronized (order) {
            if (order.cancelled) {
                throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "订单已取消");
            }
            order.cancelled = true;
            order.fields.put("cancelReason", reason.trim());
        }
        return Backend.ok(null);
    }

    /** Feedback on an order, listed with the passenger's feedback. */
    private static Object feedback(Backend b, Request r) {
        State.Passenger caller = r.requireCaller();
        State.Order order = r.callerOrder(r.longParam("orderId"));
        String content = r.param("content");
        if (content == null || content.trim().isEmpty()) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        Object orderNo = order.fields.get("orderNo");
        PersenalServiceEndpoints.data(b).addFeedback(caller.id, order.serviceType, content.trim(),
                orderNo == null ? String.valueOf(order.id) : String.valueOf(orderNo), 1, 0);
        return Backend.reply(1, "success", null);
    }

    /**
     * Pays an order: the balance pays at once (not enough: "余额不足"); WeChat and Alipay answer
     * what their apps need and leave it unpaid.
     */
    private static Object pay(Backend b, Request r) {
        State.Passenger caller = r.requireCaller();
        State.Order order = r.callerOrder(r.longParam("orderId"));
        String channel = r.param("channel");
        double amount;
        synchronized (order) {
            if (order.cancelled || order.paid) {
                throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
            }
            amount = amount(order);
            if (BALANCE.equals(channel)) {
                PersenalServiceEndpoints.Data personal = PersenalServiceEndpoints.data(b);
                synchronized (personal) {
                    if (personal.account(caller.id).balance < amount) {
                        throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "余额不足");
                    }
                    personal.addFlow(caller.id, "订单支付", -amount);
                }
                order.paid = true;
                order.fields.put("payChannel", channel);
                return Backend.ok(null);
            }
        }
        return Backend.ok(payData(channel, "C" + order.id + "-" + digits(8), amount));
    }

    /** What the WeChat or Alipay app needs to pay amount for tradeNo; another channel is wrong input. */
    static Map<String, Object> payData(String channel, String tradeNo, double amount) {
        Map<String, Object> data = new LinkedHashMap<>();
        if (WECHAT.equals(channel)) {
            data.put("wx_app_id", "wx-stand-in");
            data.put("wx_mch_id", "mch-stand-in");
            data.put("wx_pre_id", "prepay-" + tradeNo);
            data.put("wx_app_nonce", digits(16));
            data.put("wx_app_ts", String.valueOf(Times.now()));
            data.put("wx_app_pkg", "Sign=WXPay");
            // The sign is "sign-" plus the trade number rather than a signature computed over the
            // other fields with the merchant key, as WeChat Pay's app payment requires, so the
            // WeChat app cannot complete a real payment with these values.
            data.put("wx_app_sign", "sign-" + tradeNo);
        } else if (ALIPAY.equals(channel)) {
            // The order string carries only the trade number and the amount, with no app id, no
            // signature and no other fields that Alipay's app payment needs in a signed order
            // string, so the Alipay app cannot complete a real payment with it.
            data.put("ali_app_url", "out_trade_no=" + tradeNo + "&total_fee=" + amount);
        } else {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        return data;
    }

    /** What is left to pay: the fee's shouldPay, else money. */
    private static double amount(State.Order order) {
        Object fee = order.fields.get("orderFee");
        if (fee instanceof Map && ((Map<?, ?>) fee).get("shouldPay") instanceof Number) {
            return ((Number) ((Map<?, ?>) fee).get("shouldPay")).doubleValue();
        }
        Object money = order.fields.get("money");
        return money instanceof Number ? ((Number) money).doubleValue() : 0;
    }

    /** Fee rows of an order: amount, paid, refunded, kept. */
    private static Object refundDetail(Request r) {
        State.Order order = r.callerOrder(r.longParam("orderId"));
        double money;
        double paid;
        double refund;
        synchronized (order) {
            Object m = order.fields.get("money");
            money = m instanceof Number ? ((Number) m).doubleValue() : amount(order);
            paid = order.paid ? money : 0;
            Object rm = order.fields.get("refundMoney");
            refund = rm instanceof Number && ((Number) rm).doubleValue() > 0 ? ((Number) rm).doubleValue()
                    : (order.cancelled ? paid : 0);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("订单金额", money));
        rows.add(row("已支付", paid));
        rows.add(row("退款金额", refund));
        rows.add(row("手续费", Math.max(0, paid - refund)));
        Map<String, Object> reply = Backend.reply(1, "success", null);
        reply.remove("data");
        reply.put("dataList", rows);
        return reply;
    }

    private static Map<String, Object> row(String key, double value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", key);
        m.put("value", String.format(java.util.Locale.US, "¥%.2f", value));
        return m;
    }

    /** Hides an order from the caller's lists. */
    private static Object delete(Request r) {
        State.Order order = r.callerOrder(r.longParam("id"));
        synchronized (order) {
            order.fields.put("deleted", true);
        }
        return Backend.reply(1, "success", null);
    }

    /** The caller's orders of a service not cancelled, deleted or finished (status 30 on). */
    private static Object running(Backend b, Request r) {
        State.Passenger caller = r.requireCaller();
        String serviceType = r.param("serviceType");
        List<Map<String, Object>> list = new ArrayList<>();
        for (State.Order o : b.state().orders(caller.id)) {
            synchronized (o) {
                if (o.serviceType.equals(serviceType) && !o.cancelled && o.status < 30
                        && !Boolean.TRUE.equals(o.fields.get("deleted"))) {
                    Map<String, Object> m = PersenalServiceEndpoints.orderJson(o);
                    m.putIfAbsent("orderType", o.serviceType);
                    list.add(m);
                }
            }
        }
        return Backend.ok(list, list.size());
    }

    // ---- scan ----

    /** What the scanned driver runs now: the line, its schedule and the stations ahead. */
    private static Object scan(Backend b, Data d, Request r) {
        r.requireCaller();
        long driverId = r.longParam("driverId");
        Map<String, Object> driver;
        synchronized (d) {
            driver = d.scanDrivers.get(driverId);
        }
        if (driver == null) {
            throw new Backend.ApiError(ErrCode.QUERY_VALIDATE_ERR.getCode(), "无效的司机二维码");
        }
        long lineId = ((Number) driver.get("lineId")).longValue();
        long scheduleId = ((Number) driver.get("scheduleId")).longValue();
        JsonObject line = byId(b.state().list("lines"), lineId);
        JsonObject schedule = byId(b.state().list("schedules"), scheduleId);
        if (line == null || schedule == null) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        JsonObject start = byId(b.state().list("stations"), line.get("startStationId").getAsLong());
        JsonObject end = byId(b.state().list("stations"), line.get("endStationId").getAsLong());
        Map<String, Object> reply = Backend.reply(1, "success", null);
        reply.remove("data");
        reply.put("portraitPath", driver.get("portraitPath"));
        reply.put("driverName", driver.get("driverName"));
        reply.put("isRest", driver.get("isRest"));
        reply.put("onStationId", start.get("id").getAsLong());
        reply.put("onStationName", string(start, "name"));
        List<Map<String, Object>> stations = new ArrayList<>();
        stations.add(stationBean(start, 1, 1));
        stations.add(stationBean(end, 2, 2));
        reply.put("stationVos", stations);
        String hour = string(schedule, "time");
        Map<String, Object> scheduleVo = new LinkedHashMap<>();
        scheduleVo.put("id", scheduleId);
        scheduleVo.put("lineId", lineId);
        scheduleVo.put("seats", schedule.get("seats").getAsInt());
        scheduleVo.put("time", todayAt(hour) / 1000); // seconds, as the confirm screen reads it
        scheduleVo.put("hour", hour);
        reply.put("scheduleVo", scheduleVo);
        Map<String, Object> lineVo = new LinkedHashMap<>();
        lineVo.put("restrict", 1);
        lineVo.put("startStation", string(start, "name"));
        lineVo.put("endStation", string(end, "name"));
        lineVo.put("startStationId", start.get("id").getAsLong());
        reply.put("lineVo", lineVo);
        return reply;
    }

    private static Map<String, Object> stationBean(JsonObject station, int sequence, int onOff) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", station.get("id").getAsLong());
        m.put("name", string(station, "name"));
        m.put("describe", "");
        m.put("address", string(station, "name"));
        m.put("sequence", sequence);
        m.put("onOff", onOff);
        return m;
    }

    private static Object scanTime(Data d, Request r) {
        r.requireCaller();
        long driverId = r.longParam("driverId");
        synchronized (d) {
            d.scans.add(driverId);
        }
        return Backend.reply(1, "success", null);
    }

    // ---- drivers, coupons, airport lines ----

    /** Idle drivers spread around the point. */
    private static Object nearDrivers(Data d, Request r) {
        double lat = r.doubleParam("latitude");
        double lng = r.doubleParam("longitude");
        int size = r.param("size") == null ? d.nearDrivers : r.intParam("size");
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < Math.min(size, d.nearDrivers); i++) {
            Map<String, Object> m = new LinkedHashMap<>();
            double angle = Math.PI * 2 * i / Math.max(1, d.nearDrivers);
            m.put("lat", lat + 0.004 * Math.sin(angle));
            m.put("lng", lng + 0.004 * Math.cos(angle));
            m.put("bearing", (i * 120) % 360);
            list.add(m);
        }
        return Backend.ok(list, list.size());
    }

    /** The special-car coupons (their amounts) as the caller's usable coupons, paged. */
    private static Object coupons(Backend b, Request r) {
        State.Passenger caller = r.requireCaller(r.longParam("passengerId"));
        int page = Math.max(1, r.intParam("page"));
        int size = Math.max(1, r.intParam("size"));
        List<Map<String, Object>> all = new ArrayList<>();
        ZhuancheServiceEndpoints.Data special = ZhuancheServiceEndpoints.data(b);
        long created = System.currentTimeMillis() / 1000 - 3600;
        synchronized (special) {
            for (Map.Entry<Long, Double> c : special.coupons.entrySet()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", c.getKey());
                m.put("status", 1);
                m.put("couponType", 2);
                m.put("discount", 0);
                m.put("deductible", c.getValue());
                m.put("name", "专车抵扣券");
                m.put("created", created);
                m.put("termOfValidity", 30);
                all.add(m);
            }
        }
        int from = Math.min(all.size(), (page - 1) * size);
        List<Map<String, Object>> list = new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
        return Backend.ok(list, all.size());
    }

    /** Airport lines: the set ones, else one per carpool line between its fences. */
    private static Object airLines(Backend b, Data d) {
        if (d.airLines != null) {
            return Backend.ok(d.airLines, d.airLines.size());
        }
        JsonObject pinche = PincheServiceEndpoints.data(b).json;
        List<Map<String, Object>> list = new ArrayList<>();
        if (pinche.has("lines")) {
            for (JsonElement e : pinche.getAsJsonArray("lines")) {
                JsonObject line = e.getAsJsonObject();
                JsonObject start = byId(pinche.getAsJsonArray("fences"), line.get("startFenceId").getAsLong());
                JsonObject end = byId(pinche.getAsJsonArray("fences"), line.get("endFenceId").getAsLong());
                if (start == null || end == null) {
                    continue;
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("startStation", string(start, "name"));
                m.put("endStation", string(end, "name"));
                m.put("startStationVo", PincheServiceEndpoints.station(start));
                m.put("endStationVo", PincheServiceEndpoints.station(end));
                list.add(m);
            }
        }
        return Backend.ok(list, list.size());
    }

    // ---- helpers ----

    private static Map<String, Object> homeInfo(String label, String value, String icon) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("label", label);
        m.put("value", value);
        m.put("icon", icon);
        return m;
    }

    private static Map<String, Object> ad(String img, String url, int sort, int displayPosition) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("advertisementImg", img);
        m.put("elasticFrame", img);
        m.put("urlAddress", url);
        m.put("sort", sort);
        m.put("displayPosition", displayPosition);
        return m;
    }

    private static JsonObject byId(Iterable<JsonElement> list, long id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Upper-case first letter of the pinyin of a city name ("#" when there is none). */
    static String firstLetter(String name) {
        if (name == null || name.isEmpty()) {
            return "#";
        }
        char c = name.charAt(0);
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
        String letter = pinyin != null && pinyin.length > 0 ? pinyin[0].substring(0, 1) : String.valueOf(c);
        letter = letter.toUpperCase(java.util.Locale.US);
        return letter.matches("[A-Z]") ? letter : "#";
    }

    /** Epoch milliseconds of today at "HH:mm". */
    private static long todayAt(String hour) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        try {
            String[] hm = hour.split(":");
            cal.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            cal.set(java.util.Calendar.MINUTE, Integer.parseInt(hm[1]));
        } catch (RuntimeException e) {
            return cal.getTimeInMillis();
        }
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(RANDOM.nextInt(10));
        }
        return s.toString();
    }

    // ---- captcha picture ----

    /** 3x5 dot patterns of the digits, rows top to bottom. */
    private static final String[] FONT = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    /** The digits drawn dark on a light background, as a PNG. */
    static byte[] png(String code) throws IOException {
        int scale = 6;
        int glyphW = 3 * scale;
        int gap = scale * 2;
        int width = code.length() * (glyphW + gap) + gap;
        int height = 5 * scale + 2 * gap;
        byte[] raw = new byte[height * (1 + width * 3)];
        int i = 0;
        for (int y = 0; y < height; y++) {
            raw[i++] = 0;
            for (int x = 0; x < width; x++) {
                boolean dark = false;
                int gx = x - gap;
                int gy = y - gap;
                if (gx >= 0 && gy >= 0 && gy < 5 * scale) {
                    int k = gx / (glyphW + gap);
                    int cx = gx % (glyphW + gap);
                    if (k < code.length() && cx < glyphW) {
                        String glyph = FONT[code.charAt(k) - '0'];
                        dark = glyph.charAt((gy / scale) * 3 + cx / scale) == '1';
                    }
                }
                raw[i++] = (byte) (dark ? 0x21 : 0xE8);
                raw[i++] = (byte) (dark ? 0x21 : 0xF0);
                raw[i++] = (byte) (dark ? 0x21 : 0xFE);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        h.writeByte(8);
        h.writeByte(2);
        h.writeByte(0);
        h.writeByte(0);
        h.writeByte(0);
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
