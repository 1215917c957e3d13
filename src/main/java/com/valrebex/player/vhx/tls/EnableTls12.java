/*
 * Builds a TLS 1.2 SSLContext around the platform's default X.509 trust manager and wraps its
 * socket factory in Tls12SocketFactory, so every socket it makes gets TLS 1.2 switched on. It
 * installs that factory and the trust manager on the given builder, then sets an ordered list of
 * connection specs. Failures are only logged, so the caller always gets the builder back.
 */
package com.valrebex.player.vhx.tls;

import android.os.Build;
import android.util.Log;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

/**
 * Enables TLS 1.2 on an OkHttp client for API 16 to 21, where it exists but is off by default.
 * Newer versions get the builder back unchanged.
 */
public class EnableTls12 {

    private static final String TAG = "EnableTls12";

    /**
     * Mutates and returns the same builder so it can be chained, and only clients built afterwards
     * carry the settings.
     */
    public static OkHttpClient.Builder onPreApi22(OkHttpClient.Builder client) {
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 22) {
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // OkHttp takes the trust manager alongside the socket factory, so the code insists
                // on exactly one X509TrustManager; anything else throws into the catch below
                // before the builder is touched.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers: " + Arrays.toString(trustManagers));
                }
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, new TrustManager[]{trustManager}, null);
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()), trustManager);

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                // The list order sets preference: MODERN_TLS narrowed to TLS 1.2 first, then
                // COMPATIBLE_TLS for servers without it, then CLEARTEXT so plain http URLs still
                // connect.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);
                client.connectionSpecs(specs);
            } catch (Exception exc) {
                // A failure here never reaches the caller, so on error the client keeps whatever
                // settings were applied before the throw.
                Log.e(TAG, "Error while setting TLS 1.2", exc);
            }
        }
        return client;
    }
}
