package com.evterel.component.entity;

/**
 * One connection of the MQTT broker's connections API; only the list size is used.
 */
public class MqttResult {
}
