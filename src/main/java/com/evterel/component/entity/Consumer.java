package com.evterel.component.entity;

/**
 * The passenger returned by the login.
 */
public class Consumer {

    public long id;
    public String token;
    public String name;
    public String phone;
    /**
     * Reward granted by this login, or null.
     */
    public RecordResource recordResourceVo;
}
