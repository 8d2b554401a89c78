package com.evterel.component.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求参数加密: AES/CBC/PKCS5Padding with the app's fixed key and IV, Base64 output.
 * The scheme is the app's own and reversible, so the server side reads the values back with the
 * same key and IV.
 */
public class EncApi {

    public static final String KEY = "evt-pas-req-key1";
    public static final String IV = "evt-pas-req-iv01";
    public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static EncApi instance;

    private EncApi() {
    }

    public static synchronized EncApi getInstance() {
        if (instance == null) {
            instance = new EncApi();
        }
        return instance;
    }

    /**
     * 加密
     *
     * @param str 明文
     * @return Base64 密文
     */
    public String en(String str) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return Base64Utils.encode(cipher.doFinal(str.getBytes(StandardCharsets.UTF_8)));
    }
}
