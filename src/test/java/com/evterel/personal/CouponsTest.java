/*
 * Replaces the backend's coupon list route with four fixed coupons, then checks how the wallet
 * list shows them and how picking one discounts an intercity order. holdCoupons registers the
 * route before each test. restoreCouponRoute calls CommonServiceEndpoints' private register method
 * by reflection after each test, so later tests get the usual route back. The coupon helper builds
 * each coupon as a map.
 */
package com.evterel.personal;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evterel.personal.activity.SelectCouponActivity;
import com.quanora.cityline.activity.CreateActivity;
import com.quanora.cityline.entity.BanciInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.CommonServiceEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The passenger holds a 10元 coupon, an 8折 coupon, a used one (status 2) and an expired one (status 3). */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest extends Screens {

    /**
     * One day before now, in Unix seconds, shared by every coupon. The list shows the range from
     * created to created plus termOfValidity days.
     */
    private final long created = System.currentTimeMillis() / 1000 - 86400;

    private Map<String, Object> coupon(long id, int status, int couponType, double value, String name) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", id);
        c.put("status", status);
        c.put("couponType", couponType);
        // Type 1 carries its value as discount and any other type as deductible; for example,
        // coupon 72 is type 1 with discount 8.
        c.put(couponType == 1 ? "discount" : "deductible", value);
        c.put("name", name);
        c.put("created", created);
        c.put("termOfValidity", 30);
        return c;
    }

    @Before
    public void holdCoupons() {
        List<Map<String, Object>> coupons = new ArrayList<>(Arrays.asList(coupon(71, 1, 2, 10, "满减券"),
                coupon(72, 1, 1, 8, "八折券"), coupon(73, 2, 2, 5, "已使用券"), coupon(74, 3, 2, 20, "过期券")));
        // The lambda ignores the request and always returns the whole list, with its size as the
        // second argument.
        backend.route("GET", "api/v1/resources/passenger/coupon/list", r -> Backend.ok(coupons, coupons.size()));
    }

    /** Puts the stand-in's own coupon route back. */
    @After
    public void restoreCouponRoute() throws Exception {
        Method register = CommonServiceEndpoints.class.getDeclaredMethod("register", Backend.class);
        register.setAccessible(true);
        // register is static, so invoke takes null as its target. It registers the route again,
        // over the one set in holdCoupons.
        register.invoke(null, backend);
    }

    @Test
    public void walletCouponListDropsUsedCouponsAndMarksExpiredOnes() {
        Activity wallet = fromDrawer(R.id.drawerTvWallet);
        wallet.findViewById(R.id.my_w_coupon_ly).performClick();
        SelectCouponActivity coupons = next(wallet);
        RecyclerView rv = list(coupons, 3);
        // Three of the four coupons show: the used coupon 73 is left out, and the expired coupon
        // 74 stays with its expire mark.
        assertEquals(3, rv.getAdapter().getItemCount());
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++) {
            View row = row(rv, i);
            // Each row reads as type, value and unit, plus expired when the expire view is
            // visible.
            shown[i] = text(row, R.id.coupon_type) + " " + text(row, R.id.coupon_value) + text(row, R.id.unit)
                    + (row.findViewById(R.id.expire).getVisibility() == View.VISIBLE ? " expired" : "");
        }
        assertEquals(Arrays.asList("满减券 10元", "八折券 8折", "过期券 20元 expired"), Arrays.asList(shown));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The date range is worked out from created: its day, then the day 30 × 86400 seconds
        // later, each multiplied by 1000 for Date.
        assertEquals(day.format(new Date(created * 1000)) + " 至 " + day.format(new Date((created + 30 * 86400L) * 1000)),
                text(row(rv, 0), R.id.date));

        row(rv, 0).performClick();
        // Opened from the wallet, tapping a coupon leaves the list open.
        assertFalse(coupons.isFinishing());
    }

    @Test
    public void couponPickedForAnIntercityOrderDiscountsItsPrice() {
        BanciInfo banci = new BanciInfo();
        banci.ticket = 68;
        banci.seats = 4;
        banci.startStation = "杭州东站";
        banci.endStation = "宁波站";
        // A trip with ticket 68 and 4 seats, handed to CreateActivity as the banciInfo extra.
        CreateActivity create = start(new Intent(RuntimeEnvironment.getApplication(), CreateActivity.class).putExtra("banciInfo", banci));
        create.findViewById(R.id.coupon).performClick();
        // The coupon view starts the picker for a result. The test launches the picker from that
        // intent and later hands its result back with receiveResult.
        ShadowActivity.IntentForResult asked = shadowOf(create).getNextStartedActivityForResult();
        SelectCouponActivity picker = start(asked.intent);
        RecyclerView rv = list(picker, 3);

        // Row 2 is the expired coupon and leaves the picker open. Row 1, the discount coupon,
        // finishes it.
        row(rv, 2).performClick();
        assertFalse(picker.isFinishing());
        row(rv, 1).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(create).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals("八折券", text(create, R.id.coupon));
        // 54.4 is 68 × 8 / 10, the ticket price under discount 8.
        assertEquals("54.4", text(create, R.id.price));
        assertEquals(72, shadowOf(picker).getResultIntent().getLongExtra("couponId", 0));
    }
}
