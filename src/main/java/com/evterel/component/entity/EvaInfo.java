package com.evterel.component.entity;

/**
 * An evaluation or cancel-reason tag.
 */
public class EvaInfo {

    public String content;
    public boolean checked;
}
