package com.evterel.component.entity;

/**
 * mqtt重连事件
 */
public class MqttReconnectEvent {
}
