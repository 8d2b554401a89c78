// Stand-in for the AMap SDK (com.amap.api.services.route.RideRouteResult): result type of the riding route search,
// which the code only names in its listener; the stand-in never computes one.
package com.amap.api.services.route;

public class RideRouteResult {
}
