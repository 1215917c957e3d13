/*
 * Shows a video's details by inflating their layout; it also holds the intent key for the video id
 * and the shared-element name the search screen uses.
 */
package tv.vhx.tv;

import android.os.Bundle;

import tv.vhx.R;

public class VideoDetailsActivity extends LeanbackActivity {

    public static final String VIDEO_ID = "videoId";

    public static final String SHARED_ELEMENT_NAME = "VideoDetailsActivity.Thumb";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_fragment_video_details);
    }
}
