package tv.vhx.api;

import com.google.gson.annotations.SerializedName;

import tv.vhx.model.Thumbnail;

/**
 * The customer named in the /login/ reply: display name and avatar.
 */
public class User {

    @SerializedName("name")
    public String name;

    @SerializedName("thumbnail")
    public Thumbnail thumbnail;
}
