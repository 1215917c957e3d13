package tv.vhx.inapp;

import java.util.ArrayList;

/**
 * Result of an InAppListRequest. Called on the request's own thread.
 */
public interface InAppListRequestListener {

    void onComplete(ArrayList<Subscription> subscriptions);

    void onError(Exception e);
}
