package tv.vhx.api;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of GET /customers/?email=&product= and GET /me/?product=: the number of matching
 * customers (0 = no account for the product).
 */
public class BrandedLogin {

    @SerializedName("count")
    public int count;
}
