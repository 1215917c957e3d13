package com.valrebex.player.vhx.model;

import com.google.gson.annotations.SerializedName;

import java.util.concurrent.TimeUnit;

/**
 * Gson model of the customer's play state for a video. The server sends whole seconds.
 */
public class VHXPlayState {

    @SerializedName("timecode")
    private long timecodeInSecs;

    /**
     * The resume point in milliseconds.
     */
    public long getTimecode() {
        return TimeUnit.SECONDS.toMillis(timecodeInSecs);
    }
}
