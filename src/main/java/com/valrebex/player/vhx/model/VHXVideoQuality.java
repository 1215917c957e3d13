/*
 * Maps one playable file from a video's "files" list onto the core VideoQuality type. The
 * "quality" field becomes the label. The codec, format and method strings drive how VHXVideoInfo
 * indexes the file and how its content type is inferred. fetchUrl asks VHXClient for a fresh
 * playback URL and ads flag, and stores both on this object.
 */
package com.valrebex.player.vhx.model;

import com.google.gson.annotations.SerializedName;
import com.valrebex.player.core.FetchVideoQualityFailedException;
import com.valrebex.player.core.PlaybackInfo;
import com.valrebex.player.core.VideoQuality;
import com.valrebex.player.vhx.ForbiddenException;
import com.valrebex.player.vhx.VHXClient;
import com.valrebex.player.vhx.VideoQualityRefreshResponse;

import java.sql.Date;

public class VHXVideoQuality extends VideoQuality {

    @SerializedName("_links")
    private Links links;

    /**
     * VHXVideoInfo overwrites this with the parent video's id while indexing files.
     */
    @SerializedName("id")
    private long vhxId;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("updated_at")
    private Date updatedAt;

    @SerializedName("quality")
    private String label;

    @SerializedName("codec")
    private String codec;

    @SerializedName("format")
    private String format;

    @SerializedName("method")
    private String method;

    @SerializedName("mime_type")
    private String mimeType;

    @SerializedName("size")
    private Size size;

    /**
     * Stays true until a fetchUrl response says otherwise.
     */
    private boolean adsEnabled = true;

    private class Size {
        @SerializedName("bytes")
        long bytes;
    }

    public long getVhxId() {
        return vhxId;
    }

    public void setVhxId(long vhxId) {
        this.vhxId = vhxId;
    }

    public String getSelfUrl() {
        return links != null ? links.getSelf() : null;
    }

    /**
     * Replaces every link with a new Links that holds only self, so getSourceUrl returns null
     * afterwards.
     */
    public void setSelfUrl(String url) {
        links = new Links(url);
    }

    public String getSourceUrl() {
        return links != null ? links.getSource() : null;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public PlaybackInfo.ContentType getContentType() {
        // The method is checked before the format. A method containing "hls" gives HLS, and one
        // containing "dash" gives DASH. Only then does a format containing "ss" give SS. A null
        // method returns OTHER whatever the format.
        return getMethod() == null ? PlaybackInfo.ContentType.OTHER
                : getMethod().contains("hls") ? PlaybackInfo.ContentType.HLS
                : getMethod().contains("dash") ? PlaybackInfo.ContentType.DASH
                : (getFormat() != null && getFormat().contains("ss") ? PlaybackInfo.ContentType.SS : PlaybackInfo.ContentType.OTHER);
    }

    @Override
    public boolean equals(Object obj) {
        // Two files match on label, codec and method only. Id, format, URLs and size are ignored.
        return obj instanceof VHXVideoQuality
                && label.equals(((VHXVideoQuality) obj).getLabel())
                && codec.equals(((VHXVideoQuality) obj).getCodec())
                && method.equals(((VHXVideoQuality) obj).getMethod());
    }

    @Override
    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public void fetchUrl() throws FetchVideoQualityFailedException {
        // Refresh the video URL before playing; a 403 or 404 response is reported as forbidden.
        try {
            // The client receives this object itself and returns the new URL and ads flag, which
            // are stored only when the call succeeds.
            VideoQualityRefreshResponse model = VHXClient.getInstance().refreshUrl(this);
            setUrl(model.getUrl());
            this.adsEnabled = model.isAdsEnabled();
        } catch (Exception ex) {
            if (ex.getMessage() != null && (ex.getMessage().contains("403") || ex.getMessage().contains("404"))) {
                throw new ForbiddenException(ex.getMessage());
            }
            // Every other failure, including one with a null message, is rethrown carrying the
            // original message text.
            throw new FetchVideoQualityFailedException(ex.getMessage());
        }
    }

    public long getSize() {
        // Returns 0 when the JSON has no size block.
        return size != null ? size.bytes : 0;
    }
}
