/*
 * Builds the TLS socket factory and trust manager for the HTTP client in one pass, inside the
 * constructor. With certificate text, a new in-memory key store that holds only that certificate
 * seeds the trust manager factory; without it the factory uses the platform's default CA store.
 * The first X509 trust manager found is kept and wrapped into a TLS context, and the two getters
 * hand out the trust manager and the resulting factory.
 */
package com.evterel.component.network;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * https 配置: with an empty certificate the system's trusted CAs are used; otherwise only the given
 * certificate (PEM text) is trusted.
 */
public class Ssl {

    private SSLSocketFactory sslSocketFactory;
    private X509TrustManager trustManager;

    public Ssl(Context context, String certificate) {
        try {
            KeyStore keyStore = null;
            if (!TextUtils.isEmpty(certificate)) {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(certificate.getBytes(StandardCharsets.UTF_8)));
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) initialises an empty store; adding an entry to a store that was
                // never loaded would throw.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("server", cert);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any failure, such as malformed PEM text or a missing algorithm, leaves the
            // constructor as an unchecked error, so no half-built instance is returned.
            throw new IllegalStateException("https初始化失败", e);
        }
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }
}
