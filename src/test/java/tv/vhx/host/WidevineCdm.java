/*
 * Stands in for MediaDrm under Robolectric: each opened session gets an ASCII id from a shared
 * counter, a licence given to provideKeyResponse or restoreKeys is stored against that id, and
 * queryKeyStatus parses it as JSON to report the seconds left. The key set id returned is the
 * response itself, so restoring with it puts the same licence back. closeSession drops the
 * session's licence, while property, listener and lifecycle calls do nothing.
 */
package tv.vhx.host;

import android.media.MediaDrm;
import android.os.Handler;
import android.os.PersistableBundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's Widevine CDM, which the host plays: sessions, a key request, and licences as the API stand-in's
 * licence server issues them (JSON: issued_at, seconds). A licence's key set id is the licence itself; its remaining
 * duration counts down from when it was issued.
 */
@Implements(MediaDrm.class)
public class WidevineCdm {

    /**
     * Keyed by the session id decoded as ASCII, since byte arrays are compared by identity as map
     * keys; static, so it is shared by every MediaDrm instance.
     */
    private static final Map<String, byte[]> licenceOfSession = new ConcurrentHashMap<>();
    /**
     * Never reset, and incremented under the class lock so that concurrent openSession calls get
     * distinct ids.
     */
    private static int sessions;

    @Implementation
    protected void __constructor__(UUID uuid) {
    }

    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
        return true;
    }

    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid, String mimeType) {
        return true;
    }

    @Implementation
    protected byte[] openSession() {
        synchronized (WidevineCdm.class) {
            // The first session opened is "session-1", the next "session-2".
            return ("session-" + (++sessions)).getBytes(StandardCharsets.US_ASCII);
        }
    }

    @Implementation
    protected void closeSession(byte[] sessionId) {
        licenceOfSession.remove(new String(sessionId, StandardCharsets.US_ASCII));
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
                                                HashMap<String, String> optionalParameters) {
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        // A null init becomes an empty array, so the request's data is never null.
        ReflectionHelpers.setField(request, "mData", init == null ? new byte[0] : init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) {
        // Here scope is the session id; the same bytes are stored and returned as the key set id.
        licenceOfSession.put(new String(scope, StandardCharsets.US_ASCII), response);
        return response;
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        licenceOfSession.put(new String(sessionId, StandardCharsets.US_ASCII), keySetId);
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        long remaining = 0;
        // An unknown session makes get return null and the String constructor throw
        // NullPointerException; a non-JSON licence or a missing key throws JSONException; either
        // way remaining stays 0.
        try {
            JSONObject licence = new JSONObject(new String(licenceOfSession.get(new String(sessionId, StandardCharsets.US_ASCII)),
                    StandardCharsets.UTF_8));
            // issued_at is milliseconds and seconds a count: issued_at 1000000 with seconds 60
            // ends at 1060000, so at clock 1030500 the division gives 29.
            long end = licence.getLong("issued_at") + licence.getLong("seconds") * 1000;
            remaining = Math.max(0, (end - System.currentTimeMillis()) / 1000);
        } catch (JSONException | NullPointerException e) {
            // no licence in this session
        }
        HashMap<String, String> status = new HashMap<>();
        // Licence and playback durations always report the same value.
        status.put("LicenseDurationRemaining", String.valueOf(remaining));
        status.put("PlaybackDurationRemaining", String.valueOf(remaining));
        return status;
    }

    @Implementation
    protected String getPropertyString(String name) {
        return "";
    }

    @Implementation
    protected byte[] getPropertyByteArray(String name) {
        return new byte[0];
    }

    @Implementation
    protected void setPropertyString(String name, String value) {
    }

    @Implementation
    protected void setPropertyByteArray(String name, byte[] value) {
    }

    @Implementation
    protected void setOnEventListener(MediaDrm.OnEventListener listener) {
    }

    @Implementation
    protected void setOnKeyStatusChangeListener(MediaDrm.OnKeyStatusChangeListener listener, Handler handler) {
    }

    @Implementation
    protected void setOnExpirationUpdateListener(MediaDrm.OnExpirationUpdateListener listener, Handler handler) {
    }

    @Implementation
    protected PersistableBundle getMetrics() {
        return new PersistableBundle();
    }

    @Implementation
    protected void release() {
    }

    @Implementation
    protected void close() {
    }
}
