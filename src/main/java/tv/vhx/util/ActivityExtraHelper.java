package tv.vhx.util;

import java.util.ArrayList;
import java.util.List;

import tv.vhx.model.VHXListItem;

/**
 * Hands a list of items from one TV screen to the next without putting it in the intent. The
 * list is kept until the next setPlaylist; a null list is kept as an empty one.
 */
public class ActivityExtraHelper {

    private static List<VHXListItem> playlist = new ArrayList<>();

    public static void setPlaylist(List<? extends VHXListItem> items) {
        // A copy, so later changes to an adapter's list do not shift the positions handed over.
        playlist = items != null ? new ArrayList<VHXListItem>(items) : new ArrayList<VHXListItem>();
    }

    public static List<VHXListItem> getPlaylist() {
        return playlist;
    }
}
