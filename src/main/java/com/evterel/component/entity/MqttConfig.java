/*
 * Plain holder of public fields for an MQTT client setup; it has no methods and no checks.
 */
package com.evterel.component.entity;

public class MqttConfig {

    public String userName;
    public String password;
    public String clientId;
    public String broker;
    public String topic;
    public String ackTopic;
    public int portTcp;
    public int portHttp;
    public String connectionsUrl;
}
