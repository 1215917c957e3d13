/*
 * Maps one entry of a video's subtitle tracks onto the core Subtitle type. The display name is
 * stored in the "label" field. The SRT and VTT URLs are taken lazily from "_links" on first
 * access, with spaces escaped as %20, and then handed to the superclass setters. Later calls read
 * the superclass value.
 */
package com.valrebex.player.vhx.model;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.valrebex.player.core.Subtitle;

public class VHXSubtitle extends Subtitle {

    @SerializedName("_links")
    private SubtitlesLinks _links;

    @SerializedName("kind")
    private String kind;

    @SerializedName("label")
    private String label;

    @SerializedName("language")
    private String language;

    @SerializedName("srclang")
    private String languageCode;

    private class SubtitlesLinks {
        @SerializedName("srt")
        private Href srt;

        @SerializedName("vtt")
        private Href vtt;

    }

    private class Href {

        @SerializedName("href")
        private String href;
    }

    /**
     * Name reads and writes go to the JSON label field, not to any superclass state.
     */
    @Override
    public @Nullable
    String getName() {
        return label;
    }

    @Override
    public void setName(String name) {
        label = name;
    }

    @Override
    public @Nullable
    String getSrtUrl() {
        // Only when the superclass has no URL yet, the href is escaped and passed to setSrtUrl.
        // For example, "a b.srt" becomes "a%20b.srt". If the link is missing, null is passed, so
        // the next call tries again.
        String srtUrl = super.getSrtUrl();
        if (srtUrl == null) {
            srtUrl = _links != null && _links.srt != null && _links.srt.href != null ? _links.srt.href.replaceAll(" ", "%20") : null;
            setSrtUrl(srtUrl);
        }
        return super.getSrtUrl();
    }

    @Override
    public @Nullable
    String getVttUrl() {
        // Same lazy resolution as the SRT URL, but for the "vtt" link.
        String vttUrl = super.getVttUrl();
        if (vttUrl == null) {
            vttUrl = _links != null && _links.vtt != null && _links.vtt.href != null ? _links.vtt.href.replaceAll(" ", "%20") : null;
            setVttUrl(vttUrl);
        }

        return super.getVttUrl();
    }
}
