package com.evterel.component;

/**
 * 全局配置; the hosts, keys and switches are filled in at start-up (MainConfig) and the MQTT values
 * when the push configuration has been loaded.
 */
public class Config {

    /**
     * 接口地址, never null (the network layer reads it before any request).
     */
    public static String HOST = "";
    public static String H5_HOST = "";
    public static String IMG_SERVER = "";

    public static String APP_KEY = "";

    /**
     * 请求参数加密开关
     */
    public static boolean IS_ENCRYPT = true;

    public static String VERSION_NAME = "";
    public static String VERSION_DATA = "";

    public static String QQ_APP_ID = "";
    public static String WX_APP_ID = "";

    //语音合成
    public static String TTS_APP_ID = "";
    public static String TTS_APP_KEY = "";
    public static String TTS_APP_SECRET = "";

    //mqtt
    public static String MQTT_USER_NAME = "";
    public static String MQTT_PSW = "";
    public static String MQTT_HOST = "";
    public static int PORT_HTTP;
    public static int PORT_TCP;
    public static String MQTT_TOPIC = "";
    public static String ACK_TOPIC = "";
    public static String MQTT_CONNECTION_URL = "";
    public static String MQTT_CLIENT_ID = "";

    /**
     * RSA公钥 (Base64 of the X.509 encoded key) used for the requests marked "type: rsa".
     */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC7MHWL79eHVlWlCX/WrCE1g4wA6wvS+ZpYz19Q5pFSAwCwcu02lgCYqWCQB+KzJoNdAjvCF3Qfx0E9hZTnZkhJCqI1z2GTiCjgMqOiX/7cJvughpqBGCzE5LdEKEY4SgZ526IjrmvhKmg3H6Iig6fHXgRcZrkDayn992aGmv4hRwIDAQAB";

    public static String getPublicKey() {
        return PUBLIC_KEY;
    }
}
