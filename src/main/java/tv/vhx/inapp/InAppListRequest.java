/*
 * Runs one blocking SKU-details query for subscriptions against the billing service binder. It
 * reports through onError on a non-OK response code or any exception, and otherwise through
 * onComplete with the parsed list. Both callbacks run on this thread, so a listener that touches
 * views has to post to the main thread itself.
 */
package tv.vhx.inapp;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Asks the billing service for the details of the given subscription SKUs on a worker thread and
 * hands the parsed list to the listener.
 */
public class InAppListRequest extends Thread {

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_SUBS = "subs";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;

    private final String packageName;
    private final IInAppBillingService service;
    private final InAppListRequestListener listener;
    private final ArrayList<String> skus;

    public InAppListRequest(String packageName, IInAppBillingService service, InAppListRequestListener listener, ArrayList<String> skus) {
        this.packageName = packageName;
        this.service = service;
        this.listener = listener;
        this.skus = skus;
    }

    @Override
    public void run() {
        ArrayList<Subscription> subscriptions = new ArrayList<>();
        try {
            // With a null or empty SKU list the service is never called, and onComplete gets an
            // empty list.
            if (skus != null && !skus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList(ITEM_ID_LIST, skus);
                Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_SUBS, query);

                // A bundle with no RESPONSE_CODE falls back to OK and is read as success.
                int response = details.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    listener.onError(new Exception("getSkuDetails failed with response " + response));
                    return;
                }

                // A missing DETAILS_LIST also ends in onComplete with an empty list.
                ArrayList<String> detailsList = details.getStringArrayList(DETAILS_LIST);
                if (detailsList != null) {
                    Gson gson = new Gson();
                    for (String json : detailsList) {
                        // Each entry is one JSON object string. A malformed one makes Gson throw,
                        // which discards the entries parsed so far and goes to onError.
                        subscriptions.add(gson.fromJson(json, Subscription.class));
                    }
                }
            }
        } catch (Exception e) {
            // Reached for a RemoteException from the binder, a Gson parse error, or a null details
            // bundle.
            listener.onError(e);
            return;
        }
        listener.onComplete(subscriptions);
    }
}
