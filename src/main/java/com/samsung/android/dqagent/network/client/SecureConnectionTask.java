/*
 * Gives its client tasks an HTTPS connection that uses TlsManager's socket factory, preset with
 * method and timeouts; POST connections are also marked for gzip-encoded output.
 */
package com.samsung.android.dqagent.network.client;

import android.os.AsyncTask;

import com.samsung.android.dqagent.util.TlsManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

abstract class SecureConnectionTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected HttpURLConnection openConnection(URL url, String method, int connectTimeout, int readTimeout) throws IOException {
        // A non-HTTPS URL fails this cast with ClassCastException.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setSSLSocketFactory(TlsManager.getInstance().getSslSocketFactory());
        conn.setRequestMethod(method);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        // request bodies are sent gzip-compressed
        if ("POST".equals(method)) {
            conn.addRequestProperty("Content-Encoding", "gzip");
            conn.setDoOutput(true);
        }
        return conn;
    }
}
