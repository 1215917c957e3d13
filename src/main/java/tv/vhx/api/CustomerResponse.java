package tv.vhx.api;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of POST /customers and POST /customers/find_by_billing: the customer and the token to
 * sign in with.
 */
public class CustomerResponse {

    @SerializedName("name")
    public String name;

    @SerializedName("email")
    public String email;

    @SerializedName("token")
    private TokenHolder token;

    public TokenHolder getTokenHolder() {
        return token;
    }
}
