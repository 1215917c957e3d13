package tv.vhx.api;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of POST /oauth/codes/: the activation code shown on the TV.
 */
public class CodeResponse {

    @SerializedName("code")
    public String code;
}
