package tv.vhx.video.playback;

import tv.vhx.model.VHXVideo;

/**
 * One entry of a Playlist: the id of a video stored in the database.
 */
public class PlaylistItem {

    public long id;

    public PlaylistItem(VHXVideo video) {
        this(video.vhxId);
    }

    PlaylistItem(long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlaylistItem && ((PlaylistItem) other).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
