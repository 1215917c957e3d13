/*
 * Extends ArrayList so callers use it as a plain list, and adds three ways in and out: from model
 * items, from the comma string, and through a Parcel as a long array. Each path keeps order and
 * duplicates, and each rebuilds items from ids alone.
 */
package tv.vhx.video.playback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;

/**
 * Ordered videos for previous/next and "up next". Only video ids are kept; serializeToString gives
 * them comma-separated (e.g. "12,7,40") and fromString reads that back.
 */
public class Playlist extends ArrayList<PlaylistItem> implements Parcelable {

    private static final String SEPARATOR = ",";

    public Playlist() {
    }

    /**
     * Keeps only the videos of the list, in order.
     */
    public Playlist(List<? extends VHXListItem> items) {
        // A null list gives an empty playlist; items that are not VHXVideo are skipped, so size
        // can be below items.size().
        if (items != null) {
            for (VHXListItem item : items) {
                if (item instanceof VHXVideo) {
                    add(new PlaylistItem((VHXVideo) item));
                }
            }
        }
    }

    public static Playlist fromVideos(List<VHXVideo> videos) {
        return new Playlist(videos);
    }

    public String serializeToString() {
        StringBuilder builder = new StringBuilder();
        // An empty playlist gives the empty string, which fromString turns back into an empty
        // playlist.
        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                builder.append(SEPARATOR);
            }
            builder.append(get(i).id);
        }
        return builder.toString();
    }

    public static Playlist fromString(String serialized) {
        Playlist playlist = new Playlist();
        if (serialized == null) {
            return playlist;
        }
        // Blank parts from stray or doubled commas are skipped, so "12,,7 " gives ids 12 and 7. A
        // non-numeric part throws NumberFormatException from Long.parseLong.
        for (String part : serialized.split(SEPARATOR)) {
            String id = part.trim();
            if (!id.isEmpty()) {
                playlist.add(new PlaylistItem(Long.parseLong(id)));
            }
        }
        return playlist;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only ids go into the parcel, as one long array, which matches what CREATOR reads back.
        long[] ids = new long[size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = get(i).id;
        }
        dest.writeLongArray(ids);
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel source) {
            Playlist playlist = new Playlist();
            long[] ids = source.createLongArray();
            // A null array yields an empty playlist.
            if (ids != null) {
                for (long id : ids) {
                    playlist.add(new PlaylistItem(id));
                }
            }
            return playlist;
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
