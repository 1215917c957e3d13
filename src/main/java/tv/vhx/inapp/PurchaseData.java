/*
 * Holds one purchase record that Gson parses from the billing service's JSON, with fields matched
 * by their serialized names, and gives these records an order for sorting.
 */
package tv.vhx.inapp;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class PurchaseData implements Comparable<PurchaseData> {

    @SerializedName("packageName")
    public String packageName;

    @SerializedName("productId")
    public String productId;

    @SerializedName("purchaseTime")
    private long purchaseTime;

    @SerializedName("autoRenewing")
    public boolean autoRenewing;

    @SerializedName("paymentState")
    private int paymentState;

    @SerializedName("purchaseToken")
    public String purchaseToken;

    @SerializedName("developerPayload")
    public String developerPayload;

    @Override
    public String toString() {
        return String.format(Locale.US, "Id : %s\nPurchase time: %d\nAuto-renew: %s\nPaymentState: %d",
                productId, purchaseTime, String.valueOf(autoRenewing), paymentState);
    }

    @Override
    public int compareTo(PurchaseData another) {
        // Returns 1, placing this record later, only when it is not auto-renewing and is no newer
        // than the other; every other pair returns -1, so equality is never reported.
        return (!autoRenewing && purchaseTime <= another.purchaseTime) ? 1 : -1;
    }
}
