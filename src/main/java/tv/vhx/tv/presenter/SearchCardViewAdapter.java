/*
 * Card adapter for search results that empties its list on the main thread when a new search
 * starts and exposes at most one entry.
 */
package tv.vhx.tv.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import tv.vhx.tv.CardViewAdapter;

public class SearchCardViewAdapter extends CardViewAdapter {

    public SearchCardViewAdapter(Context context) {
        super(context);
    }

    public SearchCardViewAdapter(Context context, boolean showParentName) {
        super(context, showParentName);
    }

    public void onNewSearch() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Posting to the main looper keeps the clear and change notice on the UI thread
                // wherever onNewSearch is called from.
                listItems.clear();
                notifyChanged();
            }
        });
    }

    @Override
    public int size() {
        return Math.min(super.size(), 1);
    }

    @Override
    public Object get(int position) {
        // Returns an empty String in place of an item while the list holds one item or none.
        return listItems.size() > 1 ? super.get(position) : "";
    }
}
