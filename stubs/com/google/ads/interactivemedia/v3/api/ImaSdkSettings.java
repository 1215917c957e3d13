/* Stand-in for the IMA ads SDK's ImaSdkSettings: the player name and version sent with ad requests. */
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
    private String playerType;
    private String playerVersion;

    public String getPlayerType() {
        return playerType;
    }

    public void setPlayerType(String playerType) {
        this.playerType = playerType;
    }

    public String getPlayerVersion() {
        return playerVersion;
    }

    public void setPlayerVersion(String playerVersion) {
        this.playerVersion = playerVersion;
    }
}
