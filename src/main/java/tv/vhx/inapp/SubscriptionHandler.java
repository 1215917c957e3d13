/*
 * Talks to the Play Store in-app billing service for subscriptions. The constructor binds to the
 * service, and onServiceConnected stores the binder and replays a list request that requestList
 * queued while the service was unconnected. buy launches the purchase flow from a host activity,
 * and the host must pass the result to onActivityResult. That method reads purchases back through
 * getPurchases and reports success, cancellation or failure to the PaymentListener. onDestroy
 * unbinds from the service.
 */
package tv.vhx.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class SubscriptionHandler implements ServiceConnection {

    public static final String CANCELED = "CANCELED";
    public static final String FAILED = "FAILED";

    private static final int REQUEST_CODE = 1001;
    private final String appPackage = "tv.vhx.noizetv".replaceAll(".debug", "");

    private final Context context;
    private IInAppBillingService mService;

    /**
     * Holds a list request made before the service connected, together with its subsList, so
     * onServiceConnected can run it.
     */
    private InAppListRequestListener pending;
    private ArrayList<String> subsList;
    private PaymentListener paymentListener;

    public SubscriptionHandler(Context context) {
        this.context = context;
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    public void onDestroy() {
        try {
            context.unbindService(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IInAppBillingService.Stub.asInterface(service);
        if (pending != null) {
            requestList(pending, subsList);
        }
    }

    public void requestList(InAppListRequestListener listener, ArrayList<String> subsList) {
        // There are three cases. With no service and nothing queued, the request is stored and a
        // bind is started. While a request is queued and the service is still unconnected, a new
        // one fails at once through the listener. Once connected, the list is fetched by starting
        // an InAppListRequest.
        if (mService == null && pending == null) {
            this.pending = listener;
            this.subsList = subsList;
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        } else if (mService == null) {
            listener.onError(new Exception("mService is null"));
        } else {
            new InAppListRequest(appPackage, mService, listener, subsList).start();
        }
    }

    public void buy(Activity host, String productId, String userEmail, PaymentListener listener) throws RemoteException, IntentSender.SendIntentException {
        this.paymentListener = listener;
        String payload = UUID.randomUUID().toString();
        // Requests a buy intent for a subscription with billing API version 3 and a random UUID as
        // the developer payload. The returned PendingIntent is launched with REQUEST_CODE so
        // onActivityResult can recognise the result, and a missing intent reports failure at once.
        Bundle bundle = mService.getBuyIntent(3, appPackage, productId, "subs", payload);
        PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
        if (pendingIntent != null)
            host.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
        else
            paymentListener.paymentFailed();
    }

    public ArrayList<PurchaseData> getPurchases() throws RemoteException {
        // A null continuation token asks for the first set of owned subscriptions.
        Bundle items = mService.getPurchases(3, appPackage, "subs", null);
        ArrayList<String> purchase_data = items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<PurchaseData> subscriptionList = new ArrayList<PurchaseData>();
        if(purchase_data != null){
            for (String json : purchase_data) {
            subscriptionList.add(new Gson().fromJson(json, PurchaseData.class));
            }
            // Each JSON string becomes a PurchaseData, and the list is sorted with
            // PurchaseData.compareTo; a missing data list yields an empty result.
            Collections.sort(subscriptionList);
        }
        return subscriptionList;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)  {
        if (requestCode == REQUEST_CODE && paymentListener != null) {
            try {
                ArrayList<PurchaseData> purchases = getPurchases();
                // Success needs RESULT_OK and at least one stored purchase, and reports the first
                // purchase after sorting. RESULT_OK with no purchases counts as failure, and so
                // does any exception while reading purchases.
                if (resultCode == Activity.RESULT_OK && !purchases.isEmpty()) {
                    paymentListener.paymentSuccessful(purchases.get(0));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    paymentListener.paymentCanceled();
                } else {
                    paymentListener.paymentFailed();
                }
            } catch (Exception ex) {
                paymentListener.paymentFailed();
            }

        }
    }

}
