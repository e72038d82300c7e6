/*
 * Process-wide singleton that holds the application context for network checks, plus a lazily
 * built HttpClient and byte pool that callers share. init must run before isNetworkActive, which
 * otherwise fails on a null context. The client keeps a pool of plain HTTP connections with
 * 15-second connect and socket timeouts and wraps each response entity in GzipEntity. The
 * silentClose helpers release streams and entities and ignore any exception.
 */
package com.duowan.protocol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.Closeable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Network state, the shared HttpClient for WUP posts and the shared byte pool.
 */
public class HttpCore {
    private static final int TIMEOUT_MS = 15000;
    private static final int POOL_SIZE = 64 * 1024;
    private static final HttpCore INSTANCE = new HttpCore();

    private Context context;
    private HttpClient httpClient;
    private ByteArrayPool bytesPool;

    public static HttpCore getInstance() {
        return INSTANCE;
    }

    public void init(Context ctx) {
        // Keeping the application context, not the caller's, avoids holding on to an activity or
        // service.
        context = ctx.getApplicationContext();
    }

    public boolean isNetworkActive() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Synchronized, so concurrent first calls build only one client; later calls return that same
     * client.
     */
    public synchronized HttpClient getDefaultHttpClient() {
        if (httpClient == null) {
            RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build();
            // Plain HTTP only: the WUP endpoint is an http URL.
            PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
            // A kept-alive connection the server has since closed is checked before it is reused.
            manager.setValidateAfterInactivity(200);
            httpClient = HttpClients.custom().setConnectionManager(manager).setDefaultRequestConfig(config)
                    .addInterceptorLast(new HttpResponseInterceptor() {
                        @Override
                        public void process(HttpResponse response, HttpContext context) {
                            // Responses without an entity are left as they are.
                            if (response.getEntity() != null) {
                                response.setEntity(new GzipEntity(response.getEntity()));
                            }
                        }
                    }).build();
        }
        return httpClient;
    }

    public synchronized ByteArrayPool getBytesPool() {
        // Built on first use, with a 64 KB total limit.
        if (bytesPool == null) {
            bytesPool = new ByteArrayPool(POOL_SIZE);
        }
        return bytesPool;
    }

    public static void silentClose(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
        }
    }

    public static void silentClose(HttpEntity entity) {
        try {
            if (entity != null) {
                // consumeContent reads out and releases whatever content the entity has left; any
                // failure is swallowed.
                entity.consumeContent();
            }
        } catch (Exception e) {
        }
    }
}
