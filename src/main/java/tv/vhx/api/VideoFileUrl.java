package tv.vhx.api;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a video file reply (GET <file url>): the URL to play or download.
 */
public class VideoFileUrl {

    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
