// Stand-in for the AMap SDK (com.amap.api.navi.model.AMapNaviPath): a navigation route. The code only names it in a
// method signature, so it carries nothing.
package com.amap.api.navi.model;

public class AMapNaviPath {
}
