/*
 * Keeps one process-wide record of what is playing: the playlist, the index within it, and the
 * video loaded from the database for that index. The playlist and index are mirrored into
 * Preferences so they survive restarts. Playback calls startedVideoFromPlaylist and
 * finishedVideoPlayback to write this state, and the getters read it. When the in-memory playlist
 * is null, the getters first reload the playlist and index from Preferences. An index of -1 means
 * nothing is playing.
 */
package tv.vhx.video.playback;

import android.content.Context;

import tv.vhx.Preferences;
import tv.vhx.api.DBManager;
import tv.vhx.model.VHXVideo;

public class MediaPlayerInfo {

    private static MediaPlayerInfo instance;

    /**
     * Index into currentPlaylist; finishedVideoPlayback sets it to -1, and getCurrentPlayingVideo
     * only resolves a video when it is 0 or more.
     */
    private int currentVideoPosition = 0;
    /**
     * Starts as null, so getCurrentPlaylist reads the persisted playlist until playback sets one.
     */
    private Playlist currentPlaylist;
    /**
     * Cached database lookup for the entry at currentVideoPosition; while it is null,
     * getCurrentPlayingVideo derives it again.
     */
    private VHXVideo currentVideo;

    public static MediaPlayerInfo getInstance() {
        if (instance == null) {
            instance = new MediaPlayerInfo();
        }
        return instance;
    }

    public static void startedVideoFromPlaylist(Context context, Playlist playlist, int atPosition) {
        getInstance().updatePlaybackInfo(context, playlist, atPosition);
    }

    private void updatePlaybackInfo(Context context, Playlist playlist, int atPosition) {
        boolean mustUpdatePlaylist = false;
        // The playlist is written to Preferences only when it differs by equals, but the index is
        // written on every start, so moving to the next item in the same playlist costs one write.
        if (this.currentPlaylist == null || !this.currentPlaylist.equals(playlist)) {
            this.currentPlaylist = playlist;
            mustUpdatePlaylist = true;
        }
        this.currentVideo = DBManager.get(VHXVideo.class, playlist.get(atPosition).id);
        this.currentVideoPosition = atPosition;
        if (mustUpdatePlaylist) {
            persistPlaylist(context);
        }
        persistPlaylistPosition(context);
    }

    public static void finishedVideoPlayback(Context context, int atPosition) {
        // The playlist stays in memory and in Preferences; only the index and the cached video are
        // cleared.
        getInstance().currentVideoPosition = -1;
        getInstance().currentVideo = null;
        getInstance().persistPlaylistPosition(context);
    }

    public static VHXVideo getCurrentPlayingVideo(Context context) {
        if (getInstance().currentVideo == null) {
            Playlist playlist = getCurrentPlaylist(context);
            if (playlist != null && !playlist.isEmpty() && getInstance().currentVideoPosition >= 0) {
                getInstance().currentVideo = DBManager.get(VHXVideo.class, playlist.get(getInstance().currentVideoPosition).id);
            }
        }
        return getInstance().currentVideo;
    }

    public static Playlist getCurrentPlaylist(Context context) {
        if (getInstance().currentPlaylist == null) {
            getInstance().getPersistedPlaylistInfo(context);
        }
        return getInstance().currentPlaylist;
    }

    public static int getCurrentPlayingVideoPosition() {
        return getInstance().currentVideoPosition;
    }

    private void persistPlaylist(Context context) {
        Preferences.with(context).setCurrentPlaylist(currentPlaylist);
    }

    private void persistPlaylistPosition(Context context) {
        Preferences.with(context).setCurrentPlaylistPosition(currentVideoPosition);
    }

    private void getPersistedPlaylistInfo(Context context) {
        this.currentPlaylist = Preferences.with(context).getCurrentPlaylist();
        this.currentVideoPosition = Preferences.with(context).getCurrentPlaylistPosition();
        if (currentVideoPosition > -1 && currentPlaylist != null && !currentPlaylist.isEmpty()) {
            this.currentVideo = DBManager.get(VHXVideo.class, currentPlaylist.get(currentVideoPosition).id);
        }
    }
}
