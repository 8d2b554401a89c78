// Stands in for the app's backend server: the endpoints of com.evterel.component.ApiService.
package backend;

import com.evterel.component.network.ErrCode;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ApiServiceEndpoints {

    private ApiServiceEndpoints() {
    }

    static void register(Backend b) {
        b.route("POST", "api/v1/resources/city/count", r -> cityCount(b, r));
        b.route("GET", "api/v1/resources/passenger/address", r -> commUseLoc(r));
        b.route("POST", "api/v1/order/rate/passenger_rate", r -> evaOrder(r));
        b.route("GET", "api/v1/system/article/evaluate/byOrderId/{orderId}", r -> queryOrderEvas(b, r));
    }

    /** Reports the city the app is in; a city that data.json does not list has no business. */
    private static Object cityCount(Backend b, Request r) {
        r.longParam("companyId");
        r.doubleParam("latitude");
        r.doubleParam("longitude");
        String cityCode = r.param("citycode");
        for (JsonElement city : b.state().list("cities")) {
            if (city.getAsJsonObject().get("cityCode").getAsString().equals(cityCode)) {
                return Backend.ok(null);
            }
        }
        throw Backend.error(ErrCode.UNOPENED_BUSINESS_ERR);
    }

    /** The caller's saved addresses of that type. */
    private static Object commUseLoc(Request r) {
        int type = r.intParam("type");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> address : r.requireCaller().addresses) {
            if (String.valueOf(type).equals(String.valueOf(address.get("type")))) {
                list.add(address);
            }
        }
        return Backend.ok(list, list.size());
    }

    /** Rates one of the caller's orders, once. */
    private static Object evaOrder(Request r) {
        State.Order order = r.callerOrder(r.longParam("orderId"));
        String rateSign = r.param("rateSign");
        double score = r.doubleParam("score");
        if (order.rated || rateSign == null || rateSign.trim().isEmpty() || score < 1 || score > 5) {
            throw Backend.error(ErrCode.QUERY_VALIDATE_ERR);
        }
        order.rateSign = rateSign;
        order.score = score;
        order.memo = r.param("memo");
        order.rated = true;
        return Backend.ok(null);
    }

    /** The evaluation tags for the order at the given star grade (all grades' default: 5). */
    private static Object queryOrderEvas(Backend b, Request r) {
        if (b.state().order(r.longPath("orderId")) == null) {
            throw Backend.error(ErrCode.ORDER_IS_NULL_ERR);
        }
        int grade = r.param("grade") == null ? 5 : r.intParam("grade");
        List<Map<String, Object>> evas = new ArrayList<>();
        for (String tag : b.state().evaluateTags(grade)) {
            Map<String, Object> eva = new LinkedHashMap<>();
            eva.put("content", tag);
            eva.put("checked", false);
            evas.add(eva);
        }
        return Backend.ok(evas, evas.size());
    }
}
