/*
 * Stand-in for the Play Store's billing service (action com.android.vending.billing.InAppBillingService.BIND):
 * it answers as for a user who has paid nothing: SKU details for the asked ids, no purchases, and a
 * buy intent whose purchase screen the user cancels.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StandInBillingService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ERROR = 6;
    private static final String CURRENCY = "USD";

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null) {
                result.putInt("RESPONSE_CODE", RESULT_ERROR);
                return result;
            }
            ArrayList<String> details = new ArrayList<>();
            try {
                for (String sku : skus) {
                    // Each detail holds only these five fields, while the real service also sends
                    // fields such as price_amount_micros and description. The apiVersion and
                    // packageName arguments are ignored.
                    details.add(new JSONObject()
                            .put("productId", sku)
                            .put("type", type)
                            .put("price", price(sku))
                            .put("price_currency_code", CURRENCY)
                            .put("title", sku)
                            .toString());
                }
            } catch (JSONException e) {
                result.putInt("RESPONSE_CODE", RESULT_ERROR);
                return result;
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            if (sku == null) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return result;
            }
            Intent purchase = new Intent(StandInBillingService.this, StandInPurchaseActivity.class)
                    .putExtra(StandInPurchaseActivity.EXTRA_SKU, sku);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, 0, purchase,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            // Every call returns these three empty lists, while the real service lists the items
            // the user owns and can add an INAPP_CONTINUATION_TOKEN for more.
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }
    };

    /** The store's price list: yearly plans 49.99, every other plan 4.99. */
    private static String price(String sku) {
        String id = sku.toLowerCase();
        // The price comes from the SKU text alone, with no store listing behind it. For example,
        // "Pro_Annual" lowercases to "pro_annual" and costs $49.99, and "pro_monthly" costs $4.99.
        return id.contains("year") || id.contains("annual") ? "$49.99" : "$4.99";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
