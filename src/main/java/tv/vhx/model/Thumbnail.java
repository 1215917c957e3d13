package tv.vhx.model;

import com.google.gson.annotations.SerializedName;

/**
 * Image URLs of a "thumbnail" (or "banner") object in the API's JSON.
 */
public class Thumbnail {

    @SerializedName("small")
    public String small;

    @SerializedName("medium")
    public String medium;

    @SerializedName("large")
    public String large;

    @SerializedName("blurred")
    public String blurred;

    @SerializedName("is_default")
    public boolean isDefault;

    public Thumbnail() {
    }
}
