// Stand-in for the AMap SDK (no SDK class): reads the small place table /com/amap/api/places.tsv that the
// location, geocode, district and POI stand-ins answer from, and measures distances on the earth.
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlaceTable {

    /** One row of the table. */
    public static final class Place {
        public final String name, province, city, cityCode, district, adCode, township;
        public final double lat, lng;

        Place(String[] c) {
            name = c[0]; province = c[1]; city = c[2]; cityCode = c[3];
            district = c[4]; adCode = c[5]; township = c[6];
            lat = Double.parseDouble(c[7]); lng = Double.parseDouble(c[8]);
        }

        /** Province, city (when it differs), district, township and name, as a formatted address reads. */
        public String formatAddress() {
            return province + (city.equals(province) ? "" : city) + district + township + name;
        }
    }

    private static List<Place> places;

    private PlaceTable() {
    }

    public static synchronized List<Place> all() {
        if (places == null) {
            List<Place> list = new ArrayList<>();
            try (InputStream in = PlaceTable.class.getResourceAsStream("/com/amap/api/places.tsv")) {
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] cols = line.split("\t");
                        if (!line.startsWith("#") && cols.length >= 9) {
                            list.add(new Place(cols));
                        }
                    }
                }
            } catch (Exception e) {
                // an unreadable table answers like an empty one
            }
            places = Collections.unmodifiableList(list);
        }
        return places;
    }

    /** The place nearest to the point, or null when the table is empty. */
    public static Place nearest(double lat, double lng) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : all()) {
            double d = distance(lat, lng, p.lat, p.lng);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /** Great-circle (haversine) distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** A POI for a row of the table, with its distance in metres from the given point (or -1 without one). */
    public static PoiItem poi(Place p, LatLonPoint from) {
        PoiItem item = new PoiItem(p.adCode + "-" + p.name, new LatLonPoint(p.lat, p.lng), p.name,
                p.district + p.township + p.name);
        item.cityName = p.city;
        if (from != null) {
            item.distance = (int) Math.round(distance(from.getLatitude(), from.getLongitude(), p.lat, p.lng));
        }
        return item;
    }

    /** True when either text contains the other (so "北京" matches "北京市"); empty texts never match. */
    public static boolean matches(String a, String b) {
        return a != null && b != null && !a.isEmpty() && !b.isEmpty() && (a.contains(b) || b.contains(a));
    }
}
