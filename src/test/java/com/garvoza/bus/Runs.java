package com.garvoza.bus;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.garvoza.bus.entity.BusStation;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import backend.Backend;
import backend.BusServiceEndpoints;

import static org.robolectric.Shadows.shadowOf;

/** The coach runs of the backend stand-in set against the clock, and orders booked as the app books them. */
final class Runs {

    private Runs() {
    }

    /**
     * Today's run leaves minutes from now (23:59 at the latest) with seats, and its line stops sales
     * stopSale minutes before departure.
     */
    static void depart(Backend b, long scheduleId, int minutes, int stopSale, int seats) {
        BusServiceEndpoints.Data d = BusServiceEndpoints.data(b);
        synchronized (d) {
            BusServiceEndpoints.Schedule s = d.schedule(scheduleId);
            Date at = new Date(System.currentTimeMillis() + minutes * 60_000L);
            String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
            s.time = day.equals(new SimpleDateFormat("yyyyMMdd").format(at))
                    ? new SimpleDateFormat("HH:mm").format(at) : "23:59";
            s.seats = seats;
            d.line(s.lineId).stopSaleMinutes = stopSale;
        }
    }

    /** Books tickets of today's run 601 from 杭州汽车客运中心 (401) to 桐庐汽车站 (404) for the signed-in passenger. */
    static long book(Backend b, int tickets) {
        depart(b, 601, 60, 0, 40);
        return ApiManager.getInstance().createApi(Config.HOST, BusService.class)
                .createOrder(401, 404, 601, "passenger", 601, tickets,
                        XApp.getMyPreferences().getString("passenger_phone", ""), "country")
                .map(new HttpResultFunc2<Long>()).toBlocking().first();
    }

    /** A station of the stand-in as the station list gives it to the app. */
    static BusStation station(Backend b, long id) {
        BusServiceEndpoints.Station s = BusServiceEndpoints.data(b).station(id);
        BusStation station = new BusStation();
        station.id = s.id;
        station.stationName = s.name;
        station.lat = s.latitude;
        station.lng = s.longitude;
        return station;
    }

    /** The intent as the system hands it to the started screen: its extras go through a parcel. */
    static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Lets layout passes and short animations run. */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
