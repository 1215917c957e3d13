package com.valrebex.player.core;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.gson.JsonObject;
import com.valrebex.player.vhx.VHXClient;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Widevine licence requests for one video. Each key request is posted to the video's licence URL
 * with a custom-data header naming the merchant, the asset and the playback session that the
 * video's file refresh opened. Provisioning goes to the URL the device asks for.
 */
public class CastlabsWidevineDrmCallback implements MediaDrmCallback {

    private static final String CUSTOM_DATA_HEADER = "dt-custom-data";

    private final String merchant;
    private final String assetId;
    private final long vhxVideoId;
    private final HttpMediaDrmCallback httpCallback;

    /**
     * @throws IllegalArgumentException when the licence URL is missing
     */
    public CastlabsWidevineDrmCallback(String licenseUrl, String merchant, String assetId, long vhxVideoId) {
        if (TextUtils.isEmpty(licenseUrl)) {
            throw new IllegalArgumentException("A license URL is required");
        }
        this.merchant = merchant;
        this.assetId = assetId;
        this.vhxVideoId = vhxVideoId;
        // The licence URL always wins over any URL carried in the key request.
        this.httpCallback = new HttpMediaDrmCallback(licenseUrl, true, new DefaultHttpDataSource.Factory());
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        return httpCallback.executeProvisionRequest(uuid, request);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        // Built per request: the session is known only once the file URL has been refreshed.
        httpCallback.setKeyRequestProperty(CUSTOM_DATA_HEADER, buildCustomData());
        return httpCallback.executeKeyRequest(uuid, request);
    }

    @NonNull
    private String buildCustomData() {
        JsonObject customData = new JsonObject();
        customData.addProperty("merchant", merchant);
        customData.addProperty("assetId", assetId);
        VHXClient client = VHXClient.getInstance();
        String sessionId = client != null ? client.getSessionId(vhxVideoId) : null;
        if (sessionId != null) {
            customData.addProperty("sessionId", sessionId);
        }
        if (client != null && client.getVhxUserId() != null) {
            customData.addProperty("userId", client.getVhxUserId());
        }
        return Base64.encodeToString(customData.toString().getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
