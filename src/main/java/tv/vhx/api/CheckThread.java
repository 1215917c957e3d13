package tv.vhx.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

import tv.vhx.Preferences;

/**
 * Waits for the e-mailed sign-in link to be used. Every few seconds it posts the login body to the
 * status URL; while the link is unused the reply carries no access token (any status). A reply
 * with an access token is stored as the user's token and reported through success(). After
 * MAX_FAILURES polls in a row that reach no server (or get no reply in time) it stops and reports
 * failure().
 * Both callbacks run on the main thread. cancel() stops the polling without a callback.
 */
public class CheckThread extends Thread {

    private static final long POLL_INTERVAL_MS = 3000;
    private static final int MAX_FAILURES = 10;
    private static final long REPLY_TIMEOUT_SECONDS = 2 * RestClient.TIME_OUT_IN_SECONDS + 5;

    public interface CheckThreadListener {
        void success();

        void failure();
    }

    private final Context context;
    private final TypedInput loginBody;
    private final String statusUrl;
    private final CheckThreadListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean cancelled;

    public CheckThread(Context context, TypedInput loginBody, String statusUrl, CheckThreadListener listener) {
        this.context = context.getApplicationContext();
        this.loginBody = loginBody;
        this.statusUrl = statusUrl;
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
        interrupt();
    }

    @Override
    public void run() {
        int failures = 0;
        while (!cancelled) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (cancelled) {
                return;
            }

            Poll poll = new Poll();
            ApiService apiService = RestClient.getApiService();
            if (apiService == null || statusUrl == null) {
                poll.failed = true;
            } else {
                apiService.checkStatus(loginBody, statusUrl, poll);
                try {
                    if (!poll.done.await(REPLY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                        poll.failed = true;
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (cancelled) {
                return;
            }

            if (poll.token != null) {
                final TokenHolder token = poll.token;
                final Response response = poll.response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }
                        Preferences.with(context).setToken(token);
                        if (response != null && response.getHeaders() != null) {
                            Preferences.with(context).setUserID(response.getHeaders());
                        }
                        listener.success();
                    }
                });
                return;
            }

            failures = poll.failed ? failures + 1 : 0;
            if (failures >= MAX_FAILURES) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            listener.failure();
                        }
                    }
                });
                return;
            }
        }
    }

    /**
     * Result of one status request.
     */
    private static class Poll implements Callback<TokenHolder> {
        final CountDownLatch done = new CountDownLatch(1);
        volatile TokenHolder token;
        volatile Response response;
        volatile boolean failed;

        @Override
        public void success(TokenHolder tokenHolder, Response response) {
            // A reply without an access token means the link has not been used yet.
            if (tokenHolder != null && tokenHolder.getAccessToken() != null) {
                this.token = tokenHolder;
                this.response = response;
            }
            done.countDown();
        }

        @Override
        public void failure(RetrofitError error) {
            // An HTTP error status is a "not yet"; only a missing reply counts as a failure.
            failed = error.getResponse() == null;
            done.countDown();
        }
    }
}
