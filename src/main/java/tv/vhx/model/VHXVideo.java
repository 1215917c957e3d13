/*
 * Models a video that Gson parses from API JSON and ActiveAndroid stores. store flattens nested
 * JSON (thumbnail, links, duration, metadata, advertising) into columns and writes order rows
 * tying the video to its owner. It also stores child subtitles, files and play state, and only
 * then calls the inherited store. Durations are kept as seconds and formatted through string
 * resources. addImgixParams adds a play icon and a watch-progress bar to thumbnail image
 * parameters for unlocked videos, and hasLock decides that lock from the free flag and login
 * state.
 */
package tv.vhx.model;

import android.content.Context;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import tv.vhx.Preferences;
import tv.vhx.R;

@Table(name = "VHXVideo")
public class VHXVideo extends VHXListItem {

    public static final String UNKNOWN_DURATION = "0s";
	
	@Override
	public void store() {

		// Order rows record the video's position within its owner; for a collection, only
		// positions below 50 get a row.
		if (_owner instanceof VHXItem) {
			new VHXItemOrder(_owner.vhxId, vhxId, position).store();
		} else if (position < 50 && _owner instanceof VHXCollection) {
			// Only the first 50 videos are associated with the collection
			new VHXPlaylistOrder(_owner.vhxId, vhxId, position).store();
		}
		
		// Falls back to the JSON title when no name was set.
		if (name == null || name.isEmpty()) {
			name = title;
		}
		
		// Spaces in thumbnail URLs are encoded as %20 before the columns are set.
		if (_thumbnail != null) {
			thumbnail_small = _thumbnail.small;
			if (thumbnail_small != null) thumbnail_small = thumbnail_small.replaceAll(" ", "%20");
			thumbnail_medium = _thumbnail.medium;
			if (thumbnail_medium != null) thumbnail_medium = thumbnail_medium.replaceAll(" ", "%20");
			thumbnail_large = _thumbnail.large;
			if (thumbnail_large != null) thumbnail_large = thumbnail_large.replaceAll(" ", "%20");
			thumbnail_blurred = _thumbnail.blurred;
			if (thumbnail_blurred != null) thumbnail_blurred = thumbnail_blurred.replaceAll(" ", "%20");
			thumbnail_isDefault = _thumbnail.isDefault;
		}
		
		if (_links != null) {
			try {
				if (_links.self != null) hmURI = _links.self.href;
				if (_links.site != null) links_site = _links.site.href;
				if (_links.files != null) links_files = _links.files.href;
                if (_links.video_page != null) video_page = _links.video_page.href;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (tracks != null && tracks.subtitles != null) {
			// Each child gets this video as owner before store, because the child store methods
			// read the owner's vhxId.
			for (VHXSubtitle subtitle : tracks.subtitles) {
				subtitle.setOwner(this);
				subtitle.store();
			}
		}

		if (_embedded != null && _embedded.videoFiles != null) {
			for (VHXVideoFile videoFile : _embedded.videoFiles) {
				videoFile.setOwner(this);
				videoFile.store();
			}
		}

        if (_embedded != null && _embedded.playState != null) {
            _embedded.playState.store();
        }

        // duration, metadata and advertising all reuse InnerObject, each reading only the fields
        // its JSON carries.
        if (duration != null) {
            duration_seconds = duration.seconds;
            duration_formatted = duration.formatted;
        }

        if (metadata != null) {
            // A playlist name wins over a series name.
            parentName = metadata.playlistName != null ? metadata.playlistName : metadata.seriesName;
        }

        if (advertising != null && advertising.links != null && advertising.links.tag != null) {
            adUrl = advertising.links.tag.href;
        }

		// Runs last so every derived column above is already set when the inherited store runs.
		super.store();
	}

    @Column(name = "video_page")
    public String video_page;

    @Column(name = "episode_number")
    public int episode_number;

    @Column(name = "isDrmEnabled")
    @SerializedName("is_drm_enabled")
    public boolean isDrmEnabled;

    @Column(name = "ads_keywords")
    public String adsKeywords;

    @Column(name = "ad_url")
    public String adUrl;

	@Column(name = "duration_seconds")
	private long duration_seconds;

	@Column(name = "duration_formatted")
	private String duration_formatted;

    /**
     * Converts the stored seconds to milliseconds, the unit getFormattedDuration expects.
     */
    public long getDuration() {
        return TimeUnit.SECONDS.toMillis(duration_seconds);
    }

	public String getFormattedDuration(Context context) {
        return getFormattedDuration(context, getDuration());
    }

    /**
     * Takes milliseconds and picks one of four string resources; below an hour, minutes means
     * total minutes. E.g. 90000 gives minutes 1 and hours 0, so duration_minutes with 1 and the 30
     * seconds dropped. 3725000 gives hours 1 and remainingMinutes 2, so
     * duration_hours_and_minutes. 7200000 gives duration_hours with 2, and anything under one
     * second gives "0s".
     */
    public static String getFormattedDuration(Context context, long duration) {
        int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(duration);
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(duration);
        int hours = (int) TimeUnit.MILLISECONDS.toHours(duration);
        int remainingMinutes = minutes % 60;

        if (seconds <= 0) {
            return UNKNOWN_DURATION;
        } else if (minutes == 0) {
            return context.getString(R.string.duration_seconds, seconds);
        } else if (hours == 0) {
            return context.getString(R.string.duration_minutes, minutes);
        } else if (remainingMinutes == 0) {
            return context.getString(R.string.duration_hours, hours);
        }

        return context.getString(R.string.duration_hours_and_minutes, hours, remainingMinutes);
    }

    public PlayState getPlayState() {
        return _embedded != null ? _embedded.playState : null;
    }
	
	@Column(name = "hmURI")
	public String hmURI;
	
	@Column(name = "parent_name")
	public String parentName;
	
	@Column(name = "uri")
	public String uri;
	
	@Column(name = "status")
	@SerializedName("status")
	public String status;
	
	@Column(name = "isFree")
    @SerializedName("is_free")
    public boolean isFree;

    @Column(name = "isCommentingEnabled")
    @SerializedName("is_commenting_enabled")
    public boolean isCommentingEnabled;

	@Column(name = "filesCount")
    @SerializedName("files_count")
	public int filesCount;
	
	@SerializedName("title")
	public String title;
	
	@Column(name = "links_site")
	private String links_site;
	
	@Column(name = "links_files")
	private String links_files;

    @Column(name = "thumbnail_isDefault")
	private boolean thumbnail_isDefault;

    @Column(name = "thumbnail_blurred")
	private String thumbnail_blurred;

    @Column(name = "subtitles_count")
    @SerializedName("subtitles_count")
    public int subtitles_count;

    @SerializedName("duration")
    private InnerObject duration;

    @SerializedName("tracks")
    private InnerObject tracks;

	/**
	 * One shape serves several nested JSON objects; each field of this type fills only some
	 * members.
	 */
	public class InnerObject {
		@SerializedName("seconds")
		public long seconds;
		@SerializedName("formatted")
		public String formatted;
		@SerializedName("play_state")
		public PlayState playState;
		@SerializedName("kind")
		public String kind;
		@SerializedName("subtitles")
		public List<VHXSubtitle> subtitles;
        @SerializedName("files")
        public List<VHXVideoFile> videoFiles;
        @SerializedName("playlist_name")
        public String playlistName;
        @SerializedName("series_name")
        public String seriesName;
        @SerializedName("_links")
        public Links links;
        @SerializedName("label")
        public String label;
        @SerializedName("color")
        public String color;
    }

	@SerializedName("thumbnail")
	public Thumbnail _thumbnail;
	
	@SerializedName("_links")
	private Links _links;

	@SerializedName("metadata")
	private InnerObject metadata;

	public class Links {
		@SerializedName("href")
		public String href;
		@SerializedName("self")
		public Links self;
		@SerializedName("site")
		public Links site;
		@SerializedName("files")
		public Links files;
        @SerializedName("video_page")
        public Links video_page;
        @SerializedName("tag")
        public Links tag;
    }

    @SerializedName("_embedded")
    private InnerObject _embedded;

    @SerializedName("advertising")
    private InnerObject advertising;

    @Override
	protected void addImgixParams(Context context, Map<String, String> params, int targetWidth, int targetHeight) {

        super.addImgixParams(context, params, targetWidth, targetHeight);

        int translationX = 0;
        // The progress bar sits in the bottom 5% of the image; a 200px-tall target puts it at
        // y=190 with height 10.
        int translationY = (int) (targetHeight * 0.95);

        // Locked thumbnails get neither the play icon nor the progress bar.
        if (!hasLock(context)) {
            params.put("mark", "http://vhx.imgix.net/assets/icon-play-tvos.png");

            PlayState playState = getPlayState();
            if (playState != null && playState.getDuration() > 0) {
                // Bar width is the watched fraction of the target width; e.g. timecode 30 of
                // duration 120 at width 400 gives 100. A zero width adds no bar.
                int markerWidth = (int) (playState.getTimecode() * targetWidth / playState.getDuration());
                if (markerWidth > 0) {
                    params.put("blend", "http://vhx.imgix.net/assets/tvos-progress-bar.png");
                    params.put("bx", String.valueOf(translationX));
                    params.put("by", String.valueOf(translationY));
                    params.put("bm", "normal");
                    params.put("balph", "100");
                    params.put("bh", String.valueOf(targetHeight - translationY));
                    params.put("bw", String.valueOf(markerWidth));
                    params.put("bf", "scale");
                }
            }
        }
	}

	@Override
	public boolean equals(Object obj) {
		// By Java precedence, this is true when obj is a VHXVideo with the same vhxId, or whenever
		// the inherited equals is true.
		return obj != null && obj instanceof VHXVideo
				&& vhxId == (((VHXVideo) obj).vhxId) || super.equals(obj);
	}

	@Override
	public boolean hasLock(Context context) {
		// Locked only when the video is not free, no user is logged in and the inherited hasLock
		// returns false.
		return !isFree && !Preferences.with(context).isLoggedIn() && !super.hasLock(context);
	}
}
