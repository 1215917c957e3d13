package tv.vhx.api;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the HTTP 405 "link e-mailed" reply of POST /login/. statusUrl is a path starting with
 * "/", polled by CheckThread until it answers with a token.
 */
public class LoginResponse {

    @SerializedName("user")
    public User user;

    @SerializedName("status_url")
    public String statusUrl;
}
