/*
 * Maps a "_links" object in which each named link is itself an object holding one href. Each
 * getter unwraps its link to the plain URL string, or null when the link is absent. The url
 * constructor builds an instance with only the self link set.
 */
package com.valrebex.player.vhx.model;

import com.google.gson.annotations.SerializedName;

class Links {

    @SerializedName("site")
    private Href site;

    @SerializedName("self")
    private Href self;

    @SerializedName("files")
    private Href files;

    @SerializedName("video_page")
    private Href videoPage;

    @SerializedName("tag")
    private Href tag;

    @SerializedName("source")
    private Href source;

    /**
     * Declaring the url constructor removes the implicit default constructor, so this empty one
     * keeps a no-argument constructor available for Gson.
     */
    public Links() {

    }

    /**
     * Only self is filled, so every other getter on this instance returns null.
     */
    public Links(String url) {
        self = new Href();
        self.href = url;
    }

    public String getSite() {
        return site != null ? site.href : null;
    }

    public String getSelf() {
        return self != null ? self.href : null;
    }

    public String getFiles() {
        return files != null ? files.href : null;
    }

    public String getVideoPage() {
        return videoPage != null ? videoPage.href : null;
    }

    public String getTag() {
        return tag != null ? tag.href : null;
    }

    public String getSource() {
        return source != null ? source.href : null;
    }

    private class Href {

        @SerializedName("href")
        private String href;
    }
}
