/*
 * Passenger profile from getPassengerInfo. HomePresenter caches it as JSON under "userInfo" and
 * passes it to the view.
 */
package com.evterel.common.entity;

import com.evterel.component.result.EmResult;

public class PassengerInfoResult extends EmResult {

    public long id;
    public String name;
    public String phone;
    public String avatar;
    public int sex;
    public String urgentName;
    public String urgentPhone;
    public int realNameStatus;

    public int version; // 版本号
    public int isInvitation;
}
