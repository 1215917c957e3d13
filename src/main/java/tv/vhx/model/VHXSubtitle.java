/*
 * Models one subtitle track that Gson parses from JSON and ActiveAndroid stores, and resolves the
 * URLs a player should use. store turns the nested link objects into flat vtt and srt columns and
 * derives the row id from them. getURIs then prefers local file paths from a VHXOfflineSubtitle
 * row with the same id, and toSubtitle hands the result to the player's Subtitle.
 */
package tv.vhx.model;

import android.support.v4.util.Pair;

import com.activeandroid.annotation.Column;
import com.google.gson.annotations.SerializedName;
import com.valrebex.player.core.Subtitle;

import tv.vhx.api.DBManager;

public class VHXSubtitle extends BaseModel {

    @Override
    public void store() {

        // Only subtitles owned by a VHXVideo are stored, since videoId is taken from the owner.
        if (!(_owner instanceof VHXVideo)) return;

        videoId = _owner.vhxId;

        if (_links != null) {
            try {
                if (_links.vtt != null) {
                    vtt = _links.vtt.href.replaceAll(" ", "%20");
                }

                if (_links.srt != null) {
                    srt = _links.srt.href.replaceAll(" ", "%20");
                } else if (_links.self != null) {
                    srt = _links.self.href.replaceAll(" ", "%20");
                    label = language;
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The id is the hash of the vtt URL, else of the srt URL, so the same URL always maps to
        // the same id. With neither URL the method returns before the inherited store runs.
        if (vtt != null) {
            vhxId = vtt.hashCode();
        } else if (srt != null) {
            vhxId = srt.hashCode();
        } else return;

        super.store();
    }

    @Column(name = "label")
    @SerializedName("label")
    public String label;

    @Column(name = "srclang")
    @SerializedName("srclang")
    public String languageCode;

    @Column(name = "kind")
    @SerializedName("kind")
    public String kind;


    @Column(name = "videoId")
    private long videoId;
    @SerializedName("language")
    private String language;
    @Column(name = "vtt")
    public String vtt;
    @Column(name = "srt")
    public String srt;

    @SerializedName("_links")
    private InnerObject _links;

    private class InnerObject {
        @SerializedName("vtt")
        public InnerObject vtt;
        @SerializedName("srt")
        public InnerObject srt;
        @SerializedName("self")
        public InnerObject self;
        @SerializedName("href")
        public String href;
    }

    /**
     * Returns the stored subtitle URLs, preferring downloaded file paths when present.
     *
     * @return <srt, vtt>
     */
    public Pair<String, String> getURIs() {
        // Starts from the online URLs, then replaces each one separately with a downloaded path
        // when present; e.g. only a local srt gives <srtPath, vtt>.
        Pair<String, String> urls = new Pair<>(srt, vtt);
        VHXOfflineSubtitle vhxOfflineSubtitle = DBManager.get(VHXOfflineSubtitle.class, vhxId);
        if (vhxOfflineSubtitle != null) {
            String srtPath = vhxOfflineSubtitle.srtPath;
            String vttPath = vhxOfflineSubtitle.vttPath;

            if (srtPath != null) {
                urls = new Pair<>(srtPath, urls.second);
            }
            if (vttPath != null) {
                urls = new Pair<>(urls.first, vttPath);
            }
        }
        return urls;
    }

    public Subtitle toSubtitle() {
        Pair<String, String> uris = getURIs();
        return new Subtitle(label, uris.first, uris.second);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof VHXSubtitle)) {
            return false;
        }
        VHXSubtitle sub = (VHXSubtitle) obj;
        // Equality compares the label only, so two tracks with the same label but different URLs
        // are equal.
        return label != null ? label.equals(sub.label) : sub.label == null;
    }
}
