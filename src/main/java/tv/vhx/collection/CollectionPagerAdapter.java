/*
 * Pager adapter with an items page and, optionally, an about page showing the collection's HTML
 * description with tappable links. Each page view is created once, cached in pagerViews by
 * position, and returned again on later instantiateItem calls. Sort, refresh and padding calls
 * from outside reach the items view only after it has been instantiated at index 0; until then
 * they do nothing and getSortIndex returns 0. Item taps and network errors from the items view go
 * to the listener set on this adapter.
 */
package tv.vhx.collection;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tv.vhx.R;
import tv.vhx.collection.CollectionBrowseAdapter.OnCollectionItemSelectedListener;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.util.SizeHelper;

/**
 * Shows one page (ITEMS) or two (ITEMS, ABOUT) when hasAbout. ITEMS is always index 0, which is why
 * the helper methods below read pagerViews[0].
 */
class CollectionPagerAdapter extends PagerAdapter {

    private CollectionPagerItem[] pagerItems;
    /**
     * Same length and order as pagerItems; each slot stays null until its page is first
     * instantiated.
     */
    private View[] pagerViews;

    private final Context context;
    private final VHXCollection collection;
    private VHXItem product;

    /**
     * Read when an event arrives, so a listener set after the items page was built still receives
     * events.
     */
    private OnCollectionItemSelectedListener onCollectionItemSelectedListener;

    /**
     * Null until the about page is built; updateAboutPadding skips it until then.
     */
    private TextView about;

    CollectionPagerAdapter(Context context, VHXItem product, VHXCollection collection, boolean hasAbout) {
        this.product = product;
        this.collection = collection;
        if (hasAbout) {
            pagerItems = new CollectionPagerItem[] {CollectionPagerItem.ITEMS, CollectionPagerItem.ABOUT};
        } else {
            pagerItems = new CollectionPagerItem[] {CollectionPagerItem.ITEMS};
        }

        pagerViews = new View[pagerItems.length];
        this.context = context;
    }

    @Override
    public int getCount() {
        return pagerItems.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        // A cached view is returned without being added to the container again.
        if (pagerViews[position] != null) {
            view = pagerViews[position];
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            if (pagerItems[position] == CollectionPagerItem.ITEMS) {
                CollectionItemsView collectionItemsView = (CollectionItemsView)inflater.inflate(R.layout.collection_tab, container, false);
                // Wraps the adapter's field rather than passing the listener itself, so a listener
                // set or replaced later is still reached; a null listener drops the events.
                collectionItemsView.setOnCollectionItemSelected(new OnCollectionItemSelectedListener() {

                    @Override
                    public void onItemSelected(int position, List<VHXListItem> elements) {
                        if (onCollectionItemSelectedListener != null) {
                            onCollectionItemSelectedListener.onItemSelected(position, elements);
                        }
                    }

                    @Override
                    public void onNetworkError() {
                        if (onCollectionItemSelectedListener != null) {
                            onCollectionItemSelectedListener.onNetworkError();
                        }
                    }
                });
                // Builds the list immediately, which for a series also starts the season load.
                collectionItemsView.setupWithCollection(product, collection);
                view = collectionItemsView;
            } else {
                view = inflater.inflate(R.layout.package_video_description_tab, container, false);
                // The page itself gets no side padding; updateAboutPadding pads the text view
                // instead, using tablet or phone width.
                view.setPadding(0, view.getPaddingTop(), 0, view.getPaddingBottom());
                about = (TextView) view.findViewById(R.id.description);
                about.setText(Html.fromHtml(collection.getDescriptionHtml()));
                // LinkMovementMethod makes links parsed from the HTML description respond to taps.
                about.setMovementMethod(LinkMovementMethod.getInstance());
                updateAboutPadding();
            }
            pagerViews[position] = view;
            container.addView(view);
        }
        return view;
    }

    void refreshCollectionItems() {
        if (pagerViews[0] instanceof CollectionItemsView) {
            ((CollectionItemsView)pagerViews[0]).updateCollection();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pagerItems[position].getTitleForCollection(context, collection);
    }

    void sortBy(int sort) {
        if (pagerViews[0] instanceof CollectionItemsView) {
            ((CollectionItemsView)pagerViews[0]).sortBy(sort);
        }
    }

    int getSortIndex() {
        // Returns 0 while the items page has not been created.
        return pagerViews[0] instanceof CollectionItemsView ? ((CollectionItemsView)pagerViews[0]).getSortIndex() : 0;
    }

    /**
     * Reapplies the items layout manager, with its column count, and the about padding; both
     * depend on orientation and tablet size at the time of the call.
     */
    void resetPadding() {
        if (pagerViews[0] instanceof CollectionItemsView) {
            ((CollectionItemsView)pagerViews[0]).resetRecyclerViewLayoutManager();
        }
        updateAboutPadding();
    }

    private void updateAboutPadding() {
        if (about != null) {
            int padding = context.getResources().getDimensionPixelSize(SizeHelper.isTablet(context) ? R.dimen.tablet_browse_padding : R.dimen.phone_browse_padding);
            about.setPadding(padding, 0, padding, 0);
        }
    }

    void setOnCollectionItemSelectedListener(OnCollectionItemSelectedListener onCollectionItemSelectedListener) {
        this.onCollectionItemSelectedListener = onCollectionItemSelectedListener;
    }

    private enum CollectionPagerItem {
        ITEMS,
        ABOUT;

        /**
         * Gives an episodes title to the ITEMS page for a series and a browse title otherwise;
         * ABOUT always has the about title.
         */
        public String getTitleForCollection(Context context, VHXCollection collection) {
            String title = null;
            switch(this) {
                case ITEMS:
                    if (collection.getCollectionType() == VHXCollection.CollectionType.SERIES) {
                        title = context.getString(R.string.collection_episodes_title);
                    } else {
                        title = context.getString(R.string.collection_browse);
                    }
                    break;
                case ABOUT:
                    title = context.getString(R.string.collection_about_title);
                    break;
            }
            return title;
        }
    }

}
