package com.valrebex.player.core;

/**
 * A side-loaded subtitle track: its display name and the URL (or local path) of its srt and vtt
 * files. Either file may be missing.
 */
public class Subtitle {

    private String name;
    private String srtUrl;
    private String vttUrl;

    public Subtitle() {
    }

    public Subtitle(String name, String srtUrl, String vttUrl) {
        this.name = name;
        this.srtUrl = srtUrl;
        this.vttUrl = vttUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSrtUrl() {
        return srtUrl;
    }

    public void setSrtUrl(String srtUrl) {
        this.srtUrl = srtUrl;
    }

    public String getVttUrl() {
        return vttUrl;
    }

    public void setVttUrl(String vttUrl) {
        this.vttUrl = vttUrl;
    }
}
