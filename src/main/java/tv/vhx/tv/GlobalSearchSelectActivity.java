/*
 * Reads the last path segment of the incoming data, splits it at its last dash into a type and a
 * numeric id, and starts the video or collection details screen for it; an unknown type, a missing
 * dash or a non-numeric id starts nothing.
 */
package tv.vhx.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Target of a system (global) search suggestion. VideoContentProvider puts
 * createIntentData(type, id), e.g. "collection-42", in the suggestion's intent data; this opens
 * the matching details screen and finishes.
 */
public class GlobalSearchSelectActivity extends Activity {

    public static final String COLLECTION_TYPE = "collection";
    public static final String VIDEO_TYPE = "video";

    public static String createIntentData(String type, long id) {
        return type + "-" + id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();
        String segment = data != null ? data.getLastPathSegment() : null;
        // Splits at the last dash: for "collection-42" the dash is at 10, giving type "collection"
        // and id 42.
        int dash = segment != null ? segment.lastIndexOf('-') : -1;

        // A dash at 0, as in "-42", would leave an empty type, so it is rejected.
        if (dash > 0) {
            String type = segment.substring(0, dash);
            try {
                // A non-numeric tail such as "video-abc" throws here, and the exception is
                // swallowed below.
                long id = Long.parseLong(segment.substring(dash + 1));
                if (VIDEO_TYPE.equals(type)) {
                    Intent intent = new Intent(this, VideoDetailsActivity.class);
                    intent.putExtra(VideoDetailsActivity.VIDEO_ID, id);
                    startActivity(intent);
                } else if (COLLECTION_TYPE.equals(type)) {
                    // CollectionDetailsFragment reads "collection-<id>" from the data itself.
                    Intent intent = new Intent(this, CollectionDetailsActivity.class);
                    intent.setData(data);
                    intent.putExtra(CollectionDetailsActivity.COLLECTION_ID, id);
                    startActivity(intent);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // Finishes on every path, so this screen never stays on the back stack.
        finish();
    }
}
