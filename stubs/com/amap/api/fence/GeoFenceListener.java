// Stand-in for the AMap SDK (com.amap.api.fence.GeoFenceListener): told when fences have been added (error code 0 = added).
package com.amap.api.fence;

import java.util.List;

public interface GeoFenceListener {
    void onGeoFenceCreateFinished(List<GeoFence> fences, int errorCode, String customId);
}
