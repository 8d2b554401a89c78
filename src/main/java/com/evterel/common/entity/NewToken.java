package com.evterel.common.entity;

/**
 * A refreshed login token.
 */
public class NewToken {

    public String token;
}
