package com.evterel.component.entity;

/**
 * A frequently used address.
 */
public class CommLoc {
}
