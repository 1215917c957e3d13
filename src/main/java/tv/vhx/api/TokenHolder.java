/*
 * Holds the OAuth token fields: Gson maps each JSON key onto a private field, and the accessors
 * read and write them without checks.
 */
package tv.vhx.api;

import com.google.gson.annotations.SerializedName;

/**
 * OAuth token as answered by /oauth/token, /oauth/codes/{code}, /login/ and the e-mail link status
 * URL, and as kept by Preferences.
 */
public class TokenHolder {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("scope")
    private String scope;

    @SerializedName("token_type")
    private String tokenType;

    /**
     * Stays 0 when the reply has no "expires_in", since Gson leaves absent fields at their Java
     * default.
     */
    @SerializedName("expires_in")
    private int expiresIn;

    public TokenHolder() {
    }

    /**
     * Null when the reply carries no "access_token". CheckThread's poll callback reads a null here
     * as "link not used yet" and keeps polling.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }
}
