package tv.vhx.inapp;

import com.google.gson.annotations.SerializedName;

/**
 * A Play subscription SKU as listed in the billing service's DETAILS_LIST.
 */
public class Subscription {

    @SerializedName("productId")
    private String id;

    /**
     * Formatted for display, with the currency symbol (e.g. "$4.99").
     */
    @SerializedName("price")
    private String price;

    @SerializedName("price_currency_code")
    private String currencyCode;

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
