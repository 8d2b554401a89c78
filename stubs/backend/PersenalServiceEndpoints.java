// Stands in for the app's backend server: the endpoints of com.evterel.personal.PersenalService, and the image storage host's upload.
package backend;

import com.evterel.component.network.ErrCode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static backend.Times.now;

/**
 * Personal centre: orders and cancelled orders (from the orders {@link State} holds), balance,
 * money flow, recharge, invoices, notices, feedback, real-name verification and the upload token.
 * What these keep beyond {@link State} lives in {@link Data}, one per backend ({@link #data}); tests
 * fill it (balance, notices, feedback) before opening the screens.
 * <p>
 * The upload ({@link #UPLOAD_PATH}) stands in for the image storage host: point the app's
 * ImageUploadModel.UPLOAD_URL at {@code backend.url() + UPLOAD_PATH}.
 */
public final class PersenalServiceEndpoints {

    /** Path of the stand-in image upload (multipart: token, file). */
    public static final String UPLOAD_PATH = "upload";

    /** realNameStatus as the app reads it: 1 not verified (the start), 2 verified. */
    public static final int REAL_NAME_NONE = 1;
    public static final int REAL_NAME_DONE = 2;

    /** What one passenger has here. */
    public static final class Account {
        public double balance;
        /** Money flow rows: id, remark, money, balance, created (seconds). */
        public final List<Map<String, Object>> flows = new ArrayList<>();
        /** Invoice records: id, invoiceRise, invoiceType, money, email, status (1 pending), created. */
        public final List<Map<String, Object>> invoices = new ArrayList<>();
        /** Feedback rows: id, serviceType, content, created, orderNo, status, isRead, result. */
        public final List<Map<String, Object>> feedback = new ArrayList<>();
        /** Recharges asked for (channel, fee); none is paid, as the pay stand-ins answer unpaid. */
        public final List<Map<String, Object>> recharges = new ArrayList<>();
        public int realNameStatus = REAL_NAME_NONE;
        public String realName;
        public String idCard;
        public String idCardFace;
        public String idCardBack;
    }

    /** Personal data of one backend. */
    public static final class Data {
        private final Map<Long, Account> accounts = new LinkedHashMap<>();
        /** System notices: id, content, created (seconds). */
        public final List<Map<String, Object>> notices = new ArrayList<>();
        /** The four preset recharge amounts. */
        public double[] presets = {100, 300, 500, 1000};
        /** Uploaded files by key. */
        public final Map<String, byte[]> uploads = new LinkedHashMap<>();
        /** Order ids already invoiced. */
        public final List<Long> invoicedOrders = new ArrayList<>();
        /** The token the upload takes (given out by qny_token). */
        public final String uploadToken = "up-" + UUID.randomUUID().toString().replace("-", "");
        private long nextId = 1;

        public synchronized Account account(long passengerId) {
            Account a = accounts.get(passengerId);
            if (a == null) {
                a = new Account();
                accounts.put(passengerId, a);
            }
            return a;
        }

        synchronized long nextId() {
            return nextId++;
        }

        /** Adds a notice for every passenger. */
        public synchronized Map<String, Object> addNotice(String content) {
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("id", nextId());
            n.put("content", content);
            n.put("created", now());
            notices.add(n);
            return n;
        }

        /** Adds a money flow row and moves the balance by money. */
        public synchronized Map<String, Object> addFlow(long passengerId, String remark, double money) {
            Account a = account(passengerId);
            a.balance += money;
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("id", nextId());
            f.put("remark", remark);
            f.put("money", money);
            f.put("balance", a.balance);
            f.put("created", now());
            a.flows.add(f);
            return f;
        }

        /** Adds a feedback entry (status 1 in progress, isRead 1 shows the dot). */
        public synchronized Map<String, Object> addFeedback(long passengerId, String serviceType, String content,
                                                            String orderNo, int status, int isRead) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("id", nextId());
            f.put("serviceType", serviceType);
            f.put("content", content);
            f.put("created", now());
            f.put("orderNo", orderNo);
            f.put("status", status);
            f.put("isRead", isRead);
            account(passengerId).feedback.add(f);
            return f;
        }
    }

    private PersenalServiceEndpoints() {
    }

    /** The personal data of this backend. */
    public static Data data(Backend b) {
        return b.data(Data.class, Data::new);
    }

    /** The passenger's realNameStatus, for the passenger info the common endpoints answer. */
    public static int realNameStatus(Backend b, long passengerId) {
        return data(b).account(passengerId).realNameStatus;
    }

    static void register(Backend b) {
        Data d = data(b);
        b.route("GET", "api/v1/order/appList", r -> orders(b, r, false));
        b.route("GET", "api/v1/order/cancel", r -> orders(b, r, true));
        b.route("GET", "api/v1/finance/passenger/account/{passengerId}", r -> finance(d, r));
        b.route("GET", "api/v1/finance/passenger/flowing", r -> flowing(d, r));
        b.route("GET", "api/v1/message/notice/passenger/notice", r -> notices(d, r));
        b.route("GET", "api/v1/resources/passenger/recharge/configure", r -> rechargeConfigure(d));
        b.route("POST", "api/v1/resources/passenger/recharge", r -> recharge(d, r));
        b.route("GET", "api/v1/order/invoice_orders", r -> invoiceOrders(b, d, r));
        b.route("POST", "api/v1/finance/order/invoice", r -> invoiceSave(b, d, r));
        b.route("GET", "api/v1/finance/order/invoice/passenger", r -> invoiceRecord(d, r));
        b.route("GET", "api/v1/system/qny_token", r -> qnyToken(d, r));
        b.route("GET", "api/v1/resources/passenger/cancellation", r -> logout(r));
        b.route("GET", "api/v1/order/feedback/appList", r -> feedbackList(d, r));
        b.route("GET", "api/v1/order/feedback/appDetail", r -> feedbackDetail(d, r));
        b.route("POST", "api/v1/resources/passenger/real_name", r -> realName(d, r));
        b.route("GET", "api/v1/resources/passenger/real_name", r -> realNameInfo(d, r));
        b.route("POST", UPLOAD_PATH, r -> upload(d, r));
    }

    // ---- orders ----

    /** The caller's orders, newest first: cancelled ones or the others; deleted ones never. */
    private static Object orders(Backend b, Request r, boolean cancelled) {
        State.Passenger caller = r.requireCaller();
        List<Map<String, Object>> list = new ArrayList<>();
        List<State.Order> orders = b.state().orders(caller.id);
        Collections.reverse(orders);
        for (State.Order o : orders) {
            if (o.cancelled == cancelled && !Boolean.TRUE.equals(o.fields.get("deleted"))) {
                list.add(orderJson(o));
            }
        }
        return page(list, r);
    }

    /**
     * An order as the order list reads it: what the creating module keeps on it, plus the id under
     * both "id" and "orderId".
     */
    static Map<String, Object> orderJson(State.Order o) {
        Map<String, Object> m = new LinkedHashMap<>(o.fields);
        m.put("id", o.id);
        m.put("orderId", o.id);
        m.put("passengerId", o.passengerId);
        m.put("serviceType", o.serviceType);
        m.put("status", o.status);
        m.put("paid", o.paid);
        return m;
    }

    // ---- wallet ----

    private static Object finance(Data d, Request r) {
        State.Passenger caller = r.requireCaller(r.longPath("passengerId"));
        Map<String, Object> money = new LinkedHashMap<>();
        money.put("presentBalance", d.account(caller.id).balance);
        money.put("passengerPhone", caller.phone);
        money.put("passengerName", caller.name);
        return Backend.ok(money);
    }

    private static Object flowing(Data d, Request r) {
        State.Passenger caller = r.requireCaller(r.longParam("passengerId"));
        List<Map<String, Object>> list = new ArrayList<>(d.account(caller.id).flows);
        Collections.reverse(list);
        return page(list, r);
    }

    /** The presets under "object", as RechargeConfig reads them. */
    private static Object rechargeConfigure(Data d) {
        Map<String, Object> presets = new LinkedHashMap<>();
        presets.put("one", d.presets[0]);
        presets.put("two", d.presets[1]);
        presets.put("three", d.presets[2]);
        presets.put("four", d.presets[3]);
        Map<String, Object> reply = Backend.reply(1, "success", null);
        reply.remove("data");
        reply.put("object", presets);
        return reply;
    }

    /**
     * Prepares a payment of fee by WeChat or Alipay. The balance moves only when a payment is
     * reported paid, which the pay stand-ins never do.
     */
    private static Object recharge(Data d, Request r) {
        State.Passenger caller = r.requireCaller();
        String channel = r.param("channel");
        double fee = r.doubleParam("fee");
        if (r.longParam("passengerId") != caller.id || fee <= 0
                || !("CHANNEL_APP_WECHAT".equals(channel) || "CHANNEL_APP_ALI".equals(channel))) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        String tradeNo = "R" + d.nextId();
        Map<String, Object> recharge = new LinkedHashMap<>();
        recharge.put("tradeNo", tradeNo);
        recharge.put("channel", channel);
        recharge.put("fee", fee);
        recharge.put("paid", false);
        d.account(caller.id).recharges.add(recharge);
        return Backend.ok(CommonServiceEndpoints.payData(channel, tradeNo, fee));
    }

    // ---- invoices ----

    /** Orders of the caller in that business that are finished and not invoiced yet. */
    private static Object invoiceOrders(Backend b, Data d, Request r) {
        State.Passenger caller = r.requireCaller();
        String serviceType = r.param("serviceType");
        List<Map<String, Object>> list = new ArrayList<>();
        for (State.Order o : b.state().orders(caller.id)) {
            if (o.serviceType.equals(serviceType) && invoiceable(d, o)) {
                list.add(orderJson(o));
            }
        }
        return page(list, r);
    }

    private static boolean invoiceable(Data d, State.Order o) {
        if (o.cancelled || d.invoicedOrders.contains(o.id)) {
            return false;
        }
        switch (o.serviceType) {
            case "special":
            case "taxi":
                return o.status >= 30 && o.status != 45;
            case "chartered":
            case "rental":
                return o.status == 35 || o.status == 40;
            case "cityline":
                return o.status == 25 || o.status == 30;
            case "carpool":
                return o.status == 30 || o.status == 40;
            case "country":
                return o.status == 15 || o.status == 25;
            default:
                return false;
        }
    }

    private static double fee(State.Order o) {
        Object fee = o.fields.get("orderFee");
        if (fee instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) fee;
            for (String key : new String[]{"realPay", "budgetFee"}) {
                Object v = m.get(key);
                if (v instanceof Number && ((Number) v).doubleValue() > 0) {
                    return ((Number) v).doubleValue();
                }
            }
        }
        return 0;
    }

    /** An invoice for the given orders (ids joined by ","), all the caller's and invoiceable. */
    private static Object invoiceSave(Backend b, Data d, Request r) {
        State.Passenger caller = r.requireCaller();
        String rise = r.param("invoiceRise");
        String email = r.param("email");
        String orderIds = r.param("orderIds");
        int invoiceType = r.intParam("invoiceType");
        if (r.longParam("passengerId") != caller.id || blank(rise) || blank(email) || blank(orderIds)
                || (invoiceType == 1 && blank(r.param("dutyParagraph")))) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        List<State.Order> orders = new ArrayList<>();
        for (String id : orderIds.split(",")) {
            State.Order o;
            try {
                o = b.state().order(Long.parseLong(id.trim()));
            } catch (NumberFormatException e) {
                throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
            }
            if (o == null) {
                throw Backend.error(ErrCode.ORDER_IS_NULL_ERR);
            }
            if (o.passengerId != caller.id || !invoiceable(d, o)) {
                throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
            }
            orders.add(o);
        }
        double money = 0;
        for (State.Order o : orders) {
            money += fee(o);
            d.invoicedOrders.add(o.id);
        }
        Map<String, Object> invoice = new LinkedHashMap<>();
        invoice.put("id", d.nextId());
        invoice.put("invoiceRise", rise);
        invoice.put("invoiceType", invoiceType);
        invoice.put("dutyParagraph", r.param("dutyParagraph"));
        invoice.put("orderIds", orderIds);
        invoice.put("money", money);
        invoice.put("email", email);
        invoice.put("status", 1);
        invoice.put("created", now());
        d.account(caller.id).invoices.add(invoice);
        return Backend.ok(null);
    }

    private static Object invoiceRecord(Data d, Request r) {
        State.Passenger caller = r.requireCaller();
        List<Map<String, Object>> list = new ArrayList<>(d.account(caller.id).invoices);
        Collections.reverse(list);
        return page(list, r);
    }

    // ---- notices, feedback ----

    private static Object notices(Data d, Request r) {
        r.requireCaller();
        List<Map<String, Object>> list;
        synchronized (d) {
            list = new ArrayList<>(d.notices);
        }
        Collections.reverse(list);
        return page(list, r);
    }

    private static Object feedbackList(Data d, Request r) {
        State.Passenger caller = r.requireCaller(r.longParam("passengerId"));
        List<Map<String, Object>> list = new ArrayList<>(d.account(caller.id).feedback);
        Collections.reverse(list);
        return page(list, r);
    }

    /** One of the caller's feedback entries; reading it clears its dot. */
    private static Object feedbackDetail(Data d, Request r) {
        State.Passenger caller = r.requireCaller();
        long id = r.longParam("id");
        for (Map<String, Object> f : d.account(caller.id).feedback) {
            if (((Number) f.get("id")).longValue() == id) {
                f.put("isRead", 0);
                return Backend.ok(f);
            }
        }
        throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
    }

    // ---- account ----

    /** Ends the caller's session: its token no longer works. */
    private static Object logout(Request r) {
        State.Passenger caller = r.requireCaller();
        caller.token = null;
        return Backend.reply(1, "success", null);
    }

    private static Object qnyToken(Data d, Request r) {
        r.requireCaller();
        Map<String, Object> reply = Backend.reply(1, "success", null);
        reply.remove("data");
        reply.put("qiniuyun", d.uploadToken);
        return reply;
    }

    /**
     * Real-name registration: name and a 15/18-character ID number are required, and both photos
     * must be addresses of files uploaded here (a device path is refused).
     */
    private static Object realName(Data d, Request r) {
        State.Passenger caller = r.requireCaller();
        String realName = r.param("realName");
        String idCard = r.param("idCard");
        String face = r.param("idCardFace");
        String back = r.param("idCardBack");
        if (r.longParam("passengerId") != caller.id || blank(realName) || blank(idCard)
                || !idCard.matches("\\d{15}|\\d{17}[0-9Xx]") || !uploaded(d, face) || !uploaded(d, back)) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        Account a = d.account(caller.id);
        a.realName = realName;
        a.idCard = idCard;
        a.idCardFace = face;
        a.idCardBack = back;
        a.realNameStatus = REAL_NAME_DONE;
        return Backend.reply(1, "success", null);
    }

    private static boolean uploaded(Data d, String address) {
        if (blank(address)) {
            return false;
        }
        synchronized (d) {
            for (String key : d.uploads.keySet()) {
                if (address.endsWith(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Object realNameInfo(Data d, Request r) {
        State.Passenger caller = r.requireCaller();
        Account a = d.account(caller.id);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("realNameStatus", a.realNameStatus);
        info.put("realName", a.realName);
        Map<String, Object> reply = Backend.ok(info);
        reply.put("realNameStatus", a.realNameStatus);
        return reply;
    }

    // ---- upload (image storage host) ----

    /** Stores the multipart "file" given with the issued token; answers its key and hash. */
    private static Object upload(Data d, Request r) {
        String contentType = r.header("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        String boundary = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
        // ISO-8859-1 maps every byte to one char, so the file bytes survive the split.
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String token = null;
        String fileName = null;
        byte[] file = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            if (head.contains("name=\"token\"")) {
                token = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            } else if (head.contains("name=\"file\"")) {
                int fn = head.indexOf("filename=\"");
                fileName = fn < 0 ? "file" : head.substring(fn + 10, head.indexOf('"', fn + 10));
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (!d.uploadToken.equals(token) || file == null || file.length == 0) {
            throw new Backend.ApiError(401, "bad token or no file");
        }
        String key = "upload/" + d.nextId() + "_" + fileName;
        synchronized (d) {
            d.uploads.put(key, file);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("key", key);
        reply.put("hash", Integer.toHexString(java.util.Arrays.hashCode(file)));
        return reply;
    }

    // ---- helpers ----

    /** A page of the list (page from 1, size 10 when absent) with the full count as total. */
    private static Map<String, Object> page(List<Map<String, Object>> list, Request r) {
        int page = r.param("page") == null ? 1 : Math.max(1, r.intParam("page"));
        int size = r.param("size") == null ? 10 : Math.max(1, r.intParam("size"));
        int from = Math.min(list.size(), (page - 1) * size);
        int to = Math.min(list.size(), from + size);
        return Backend.ok(new ArrayList<>(list.subList(from, to)), list.size());
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
