/*
 * Builds the one shared ApiService and the OAuth form maps sent with token and account calls. init
 * must run before getApiService, which returns null until then. init wires an OkHttp client
 * (timeouts, three interceptors, TLS 1.2 on old devices) into a Retrofit adapter with a Gson
 * converter and a User-Agent header. refreshToken is called by the token interceptor on a 401 and
 * uses getTokenMap. Every map except the refresh grant carries the client id and secret chosen by
 * addClientIdSecret.
 */
package tv.vhx.api;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.GsonBuilder;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.TlsVersion;
import com.valrebex.player.vhx.tls.Tls12SocketFactory;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.util.LoggerHelper;
import tv.vhx.util.SizeHelper;

public class RestClient {

    public static final String PRODUCTION_SERVER = "https://api.stream.example";
    /**
     * A template whose %d takes a server number; QA1_SERVER fills it with 1, formatted in
     * Locale.US so the digit is always ASCII.
     */
    public static final String QA_SERVER = "https://api.streamqa%d.example";

    public static final String QA1_SERVER = String.format(Locale.US, QA_SERVER, 1);

    public static final int TIME_OUT_IN_SECONDS = 20;

    private static ApiService apiService;
    /**
     * A fresh builder is returned on each call, so init can register the ListHolder adapter
     * without affecting other callers.
     */
    public static GsonBuilder getBaseGsonBuilder() {
        // Dates look like 2015-03-01T12:30:45.123Z, where Z is the zone (UTC). Final, transient and
        // static fields are skipped, and null fields are written out.
        return new GsonBuilder()
                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .serializeNulls();
    }

    public static void init(Context context) {
        // The interceptors built here keep their context for as long as the client exists, so the
        // application context is used rather than the caller's.
        Context appContext = context.getApplicationContext();

        GsonBuilder builder = getBaseGsonBuilder();
        builder.registerTypeAdapter(ListHolder.class, new ListHolderDeserializer());

        OkHttpClient okHttpClient = new OkHttpClient();

        // The pool keeps zero idle connections, with a keep-alive of 5 * 60 * 1000 = 300000 ms.
        okHttpClient.setConnectionPool(new ConnectionPool(0, 5L * 60 * 1000));
        okHttpClient.setConnectTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS);

        // Application interceptors run in the order added: the token interceptor wraps logging,
        // which wraps the ads header check.
        okHttpClient.interceptors().add(new ExpiredTokenInterceptor(appContext));
        okHttpClient.interceptors().add(new LoggingInterceptor());
        okHttpClient.interceptors().add(new HeaderInterceptor(appContext));

        enableTls12OnPreApi22(okHttpClient);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(Preferences.with(appContext).getBaseUrl())
                .setConverter(new GsonConverter(builder.create()))
                .setRequestInterceptor(new UserAgentInterceptor(appContext))
                .setClient(new OkClient(okHttpClient))
                .build();

        apiService = restAdapter.create(ApiService.class);
    }

    public static ApiService getApiService() {
        return apiService;
    }

    /**
     * Logs each request URL in debug output and passes the request on unchanged.
     */
    public static class LoggingInterceptor implements Interceptor {
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            LoggerHelper.debugLog(this, String.format("Sending request on url: %s", request.url()));
            return chain.proceed(request);
        }
    }

    /**
     * Below API level 22 it builds a TLSv1.2 SSLContext, wraps its socket factory, and limits
     * connections to one MODERN_TLS spec restricted to TLS 1.2. If any step throws, the error is
     * printed and the client keeps the settings it had.
     */
    public static void enableTls12OnPreApi22(OkHttpClient client) {
        if (Build.VERSION.SDK_INT < 22) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, getTrustManagers(), null);
                client.setSslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                client.setConnectionSpecs(specs);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Returns the platform's default trust managers only when there is exactly one and it is an
     * X509TrustManager, otherwise null. SSLContext.init treats a null array as "use the default".
     */
    private static TrustManager[] getTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                return null;
            }
            return trustManagers;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Example: two requests fail holding token A. The first to get the lock finds A still stored,
     * fetches B and saves it. The second then finds B stored, which differs from A, and returns B
     * without a fetch. A failed fetch or a null access token returns the stored holder unchanged.
     */
    @NonNull
    public static synchronized TokenHolder refreshToken(@Nullable Context context, @NonNull final TokenHolder invalidAuthToken) {
        TokenHolder verifyAuthTokenHolder = Preferences.with(context).getTokenHolder();
        // check if a new token has been set in prefs after waiting for lock
        if (invalidAuthToken.getAccessToken() != null &&
                invalidAuthToken.getAccessToken().equals(verifyAuthTokenHolder.getAccessToken())) {

            try {
                Map<String, String> tokenMap = getTokenMap(context);
                TokenHolder refreshedAuthTokenHolder = getApiService().fetchToken(tokenMap);
                LoggerHelper.debugLog(RestClient.class, "Refreshed token");
                Preferences.with(context).setToken(refreshedAuthTokenHolder);
                return refreshedAuthTokenHolder;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return verifyAuthTokenHolder;
    }

    /**
     * Non-TV devices get the default pair; TVs for which isFireTV is true get the ftv pair, and
     * all other TVs get the atv pair.
     */
    private static void addClientIdSecret(Context context, Map<String, String> map) {
        if (!SizeHelper.isTV(context)) {
            map.put("client_id", context.getResources().getString(R.string.client_id));
            map.put("client_secret", context.getResources().getString(R.string.client_secret));
        } else if (SizeHelper.isFireTV(context)) {
            map.put("client_id", context.getResources().getString(R.string.ftv_client_id));
            map.put("client_secret", context.getResources().getString(R.string.ftv_client_secret));
        } else {
            map.put("client_id", context.getResources().getString(R.string.atv_client_id));
            map.put("client_secret", context.getResources().getString(R.string.atv_client_secret));
        }
    }

    /**
     * Password grant: the username is the email saved in Preferences, and the password is the one
     * passed in.
     */
    public static Map<String, String> getLoginMap(Context context, String password) {
        HashMap<String, String> map = new HashMap<>();
        addClientIdSecret(context, map);
        map.put("grant_type", "password");
        String email = Preferences.with(context).getUserEmail();
        map.put("username", email);
        map.put("password", password);
        return map;
    }

    /**
     * A stored refresh token gives a refresh_token grant without client id or secret. Otherwise a
     * client_credentials grant with scope "read write" and the client pair is built.
     */
    public static Map<String, String> getTokenMap(Context context) {
        Map<String, String> refreshMap = getRefreshMap(context);
        Map<String, String> tokenMap;
        if (refreshMap != null) {
            tokenMap = refreshMap;
        } else {
            tokenMap = new HashMap<>();
            addClientIdSecret(context, tokenMap);
            tokenMap.put("grant_type", "client_credentials");
            tokenMap.put("scope", "read write");
        }
        return tokenMap;
    }

    public static Map<String, String> getCodeMap(Context context) {
        Map<String, String> map = new HashMap<>();
        addClientIdSecret(context, map);
        return map;
    }

    /**
     * Returns null, not an empty map, when no refresh token is stored; getTokenMap treats that as
     * the signal to fall back.
     */
    private static Map<String, String> getRefreshMap(Context context) {
        HashMap<String, String> map = new HashMap<>();
        String refreshToken = Preferences.with(context).getTokenHolder().getRefreshToken();
        if (refreshToken != null) {
            map.put("refresh_token", refreshToken);
            map.put("grant_type", "refresh_token");
        } else {
            map = null;
        }
        return map;
    }

    /**
     * A rename request: the new name plus the client id and secret.
     */
    public static Map<String, String> getDisplayNameMap(Context context, String newDisplayName) {
        HashMap<String, String> map = new HashMap<>();
        map.put("name", newDisplayName);
        addClientIdSecret(context, map);
        return map;
    }
}
