package com.valrebex.player.vhx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.valrebex.player.vhx.model.VHXVideoInfo;
import com.valrebex.player.vhx.model.VHXVideoQuality;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Singleton class to hold VHX parameters and exposing the functions to make network calls retrieve
 * video information/url.
 */
public class VHXClient {

    private static final String PRODUCTION_SERVER = "https://api.vhx.tv";
    private static final String QA_SERVER = "https://test-backend.example";

    private static final String VHX_SESSION_ID_HEADER = "X-Authorization-Token";
    private static final String ADS_ENABLED_HEADER = "X-Ads-Enabled";
    private static final String CUSTOMERS = "/customers/";
    private static final String ADS_ENABLED_TRUE = "1";

    /**
     * Each init call replaces this instance. Objects holding the old one keep its credentials and
     * service.
     */
    private static VHXClient instance;

    private VHXApiService vhxApiService;
    private Handler backgroundHandler;
    private String baseUrl;
    private String apiKey;
    private String accessToken;

    @Nullable
    private String vhxCustomerId = null;

    @Nullable
    private String vhxUserId = null;

    /**
     * Keyed by video id. It is written by refreshUrl and read by getSessionId, and the last
     * session header seen for an id wins.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Long, String> sessionIdMap = new HashMap<>();

    /**
     * Each instance starts its own background thread. Fetch callbacks given no handler are posted
     * to it.
     */
    private VHXClient(@NonNull final Context context, String baseUrl) {
        this.baseUrl = baseUrl;
        this.vhxApiService = VHXApiClient.getApiService(context, baseUrl);
        HandlerThread backgroundHandlerThread = new HandlerThread("BackgroundHandlerThread");
        backgroundHandlerThread.start();
        this.backgroundHandler = new Handler(backgroundHandlerThread.getLooper());
    }

    /**
     * Entry-point to initialize the library with an api key
     * for the entirety of the application life cycle.
     *
     * @param context             context used to build the api service
     * @param vhxApiKey           credentials for the VHX api.
     * @param useProductionServer whether or not to use the production server
     */
    public static void initWithApiKey(@NonNull Context context, @NonNull String vhxApiKey, boolean useProductionServer) {
        // A fresh instance carries only the credential set here. The interceptor prefers apiKey
        // over accessToken.
        instance = new VHXClient(context, useProductionServer ?
                                              PRODUCTION_SERVER : QA_SERVER);
        instance.apiKey = vhxApiKey;
    }

    /**
     * Entry-point to initialize the library with a user access token
     * for the entirety of the application life cycle.
     *
     * @param context           context used to build the api service
     * @param userAccessToken   credentials for the VHX api.
     * @param useProductionServer whether or not to use the production server
     */
    public static void initWithAccessToken(@NonNull Context context, @NonNull String userAccessToken, boolean useProductionServer) {
        instance = new VHXClient(context, useProductionServer ?
                                              PRODUCTION_SERVER : QA_SERVER);
        instance.accessToken = userAccessToken;
    }

    /**
     * Entry-point to initialize the library with an api key
     * for the entirety of the application life cycle.
     *
     * @param context             context used to build the api service
     * @param vhxApiKey           credentials for the VHX api.
     * @param vhxUrl              the url to the VHX api.
     */
    public static void initWithApiKey(@NonNull Context context, @NonNull String vhxApiKey, String vhxUrl) {
        // vhxUrl is used unchanged as the Retrofit base URL.
        instance = new VHXClient(context, vhxUrl);
        instance.apiKey = vhxApiKey;
    }

    /**
     * Entry-point to initialize the library with a user access token
     * for the entirety of the application life cycle.
     *
     * @param context           context used to build the api service
     * @param userAccessToken   credentials for the VHX api.
     * @param vhxUrl            the url to the VHX api.
     */
    public static void initWithAccessToken(@NonNull Context context, @NonNull String userAccessToken, String vhxUrl) {
        instance = new VHXClient(context, vhxUrl);
        instance.accessToken = userAccessToken;
    }

    /**
     * VHX client entry point.
     * Initialize the VHXClient with
     * {@link #initWithApiKey(Context, String, boolean)} or
     * {@link #initWithAccessToken(Context, String, boolean)}
     * before using this class.
     *
     * @return VHX client instance
     */
    public static VHXClient getInstance() {
        // Null until one of the init methods has run.
        return instance;
    }

    /**
     * Load {@link VHXVideoInfo} with a {@link FetchListener}.
     * The fetch listener methods will be called on the client's background thread.
     *
     * @param vhxVideoId   vhx video id.
     * @param fetchListener fetch listener.
     */
    public void loadVHXVideoInfo(long vhxVideoId, @NonNull FetchListener<VHXVideoInfo> fetchListener) {
        loadVHXVideoInfo(vhxVideoId, fetchListener, null);
    }

    /**
     * Load {@link VHXVideoInfo} with a {@link FetchListener}.
     * The fetch listener methods will be invoked on the Handler passed as a parameter.
     * If Handler is null, they are invoked on the client's background thread.
     *
     * @param vhxVideoId   vhx video id.
     * @param fetchListener fetch listener.
     * @param infoLoadingHandler handler to invoke callback methods.
     */
    public void loadVHXVideoInfo(long vhxVideoId, @NonNull FetchListener<VHXVideoInfo> fetchListener, @Nullable Handler infoLoadingHandler) {
        // Looper.prepare throws if the thread already has a Looper, hence the check.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        // The request runs asynchronously. The callback reposts its result to the chosen handler.
        vhxApiService.fetchVideoInfo(vhxVideoId).enqueue(new VideoInfoCallback(fetchListener, infoLoadingHandler));
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Api key used for basic authentication, or null.
     */
    public String getApiKey() {
        return apiKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * The interceptor reads the token on every request, so a change applies to the next request.
     * It is ignored while an api key is set.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Customer id, sent as a customer url with api key requests.
     */
    @Nullable
    public String getVhxCustomerId() {
        return vhxCustomerId;
    }

    @Nullable
    String getVhxCustomerUrl() {
        return vhxCustomerId != null ? getBaseUrl() + CUSTOMERS + vhxCustomerId : null;
    }

    public void setVhxCustomerId(@NonNull String vhxCustomerId) {
        this.vhxCustomerId = vhxCustomerId;
    }

    @Nullable
    public String getVhxUserId() {
        return vhxUserId;
    }

    /**
     * Set by the request interceptor from a response header.
     */
    void setVhxUserId(@Nullable String vhxUserId) {
        this.vhxUserId = vhxUserId;
    }

    /**
     * Null until refreshUrl has received a session header for this video id.
     */
    public String getSessionId(long videoId) {
        return sessionIdMap.get(videoId);
    }

    @NonNull
    @WorkerThread
    public VideoQualityRefreshResponse refreshUrl(@NonNull VHXVideoQuality vhxVideoQuality)
            throws URISyntaxException, IOException, NullPointerException {
        if (vhxVideoQuality.getSelfUrl() == null) {
            throw new NullPointerException("VHXVideoQuality doesn't have a URL to self");
        }
        String fileUrl = new URI(vhxVideoQuality.getSelfUrl()).getPath();
        Response<List<VHXVideoQuality>> urlResponse = vhxApiService.fetchVideoUrl(fileUrl).execute();
        // Headers are read before the success check, so a session id is stored even from an error
        // response.
        String adEnabledHeaderValue = urlResponse.headers().get(ADS_ENABLED_HEADER);
        // Only the exact value "1" enables ads. A missing header means false.
        boolean adsEnabled = ADS_ENABLED_TRUE.equals(adEnabledHeaderValue);
        String sessionId = urlResponse.headers().get(VHX_SESSION_ID_HEADER);
        if (sessionId != null) {
            sessionIdMap.put(vhxVideoQuality.getVhxId(), sessionId);
        }
        if (!urlResponse.isSuccessful()) {
            throw new IOException(urlResponse.errorBody().string());
        } else {
            List<VHXVideoQuality> vhxVideoQualities = urlResponse.body();
            if (vhxVideoQualities == null || vhxVideoQualities.isEmpty()) {
                throw new IOException("No video file was returned by the server");
            } else {
                for (VHXVideoQuality videoQuality : vhxVideoQualities) {
                    // The requested quality is matched with VHXVideoQuality.equals and the first
                    // match wins. With no match, the first returned file is used.
                    if (vhxVideoQuality.equals(videoQuality)) {
                        return new VideoQualityRefreshResponse(videoQuality.getSourceUrl(), adsEnabled);
                    }
                }
                return new VideoQualityRefreshResponse(vhxVideoQualities.get(0).getSourceUrl(), adsEnabled);
            }
        }
    }

    private class VideoInfoCallback implements Callback<VHXVideoInfo> {

        private FetchListener<VHXVideoInfo> fetchListener;
        private Handler infoLoadingHandler;

        VideoInfoCallback(FetchListener<VHXVideoInfo> fetchListener, Handler infoLoadingHandler) {
            this.fetchListener = fetchListener;
            // A null handler falls back to this client's background thread.
            this.infoLoadingHandler = infoLoadingHandler != null ? infoLoadingHandler : backgroundHandler;
        }

        @Override
        public void onResponse(Call<VHXVideoInfo> call, Response<VHXVideoInfo> response) {
            final VHXVideoInfo vhxVideoInfo = response.body();
            // A non-null error body means an unsuccessful response. It is routed through onFailure
            // so the listener gets exactly one callback.
            if (response.errorBody() != null) {
                onFailure(call, new FetchFailedException("Server response: " + response.message()));
            } else if (vhxVideoInfo == null) {
                onFailure(call, new NullPointerException("VHXVideoInfo is null"));
            } else {
                if (fetchListener != null) {
                    infoLoadingHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fetchListener.onSuccess(vhxVideoInfo);
                        }
                    });
                }
            }
        }

        @Override
        public void onFailure(Call<VHXVideoInfo> call, final Throwable throwable) {
            if (fetchListener != null) {
                infoLoadingHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fetchListener.onFailure(throwable);
                    }
                });
            }
        }
    }
}
