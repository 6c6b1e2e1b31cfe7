package com.samsung.android.dqagent.util;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * One TLS context for every connection, made with the default key and trust managers, so the
 * platform's trust store decides which servers are trusted.
 */
public class TlsManager {
    private SSLContext sslContext;

    TlsManager() {
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            LogUtil.error("TlsManager", e.getMessage());
        }
    }

    public static TlsManager getInstance() {
        return InstanceHolder.instance;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslContext.getSocketFactory();
    }
}
