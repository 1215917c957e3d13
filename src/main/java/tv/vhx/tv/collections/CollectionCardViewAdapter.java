/*
 * Loads one collection's items into a card adapter one page at a time. fetchItems clears the list,
 * the total and the page counter, then asks for page one. fetchNextPage requests the next page
 * from DBManager through the anonymous ListReceiver, which fills listItems, records the total, and
 * on update redraws and calls the listener. A total of -1 means it is not known yet, so
 * hasMorePages stays true until the first answer sets it.
 */
package tv.vhx.tv.collections;

import android.content.Context;

import java.util.List;

import retrofit.RetrofitError;

import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.api.ListReceiver;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;
import tv.vhx.tv.CardViewAdapter;

public class CollectionCardViewAdapter extends CardViewAdapter {

	public interface OnFetchItemsListener {
		public void onItemsLoaded();
		public void onError(RetrofitError error);
	}

	private VHXItem product;
	private VHXCollection collection;

	/**
	 * -1 until the receiver reports a total.
	 */
	private int totalElements = -1;
	private int currentPage;
	private OnFetchItemsListener onFetchItemsListener;

	public CollectionCardViewAdapter(Context context, VHXItem product, VHXCollection collection) {
		super(context);

		this.product = product;
		this.collection = collection;
	}

	public VHXCollection getCollection() {
		return collection;
	}

	@Override
	public Object get(int position) {
		Object object = super.get(position);

		// header
		if(object instanceof String && totalElements > 0) {
			if (listItems.get(0) instanceof VHXVideo) {
				return getContext().getString(R.string.tv_videos_count, totalElements);
			} else {
				return getContext().getString(R.string.tv_collections_count, totalElements);
			}
		} else {
			return object;
		}
	}

	public void fetchItems() {
		fetchItems(null);
	}

	public void fetchItems(final OnFetchItemsListener onFetchItemsListener) {
		listItems.clear();
		totalElements = -1;
		currentPage = 0;

		fetchNextPage(onFetchItemsListener);
	}

	public void fetchNextPage() {
		fetchNextPage(null);
	}

	public void fetchNextPage(final OnFetchItemsListener onFetchItemsListener) {
		// Replaces any earlier listener, so only the latest caller hears about pages still in
		// flight.
		this.onFetchItemsListener = onFetchItemsListener;

		if(hasMorePages() && listReceiver.getContext() != null) {
			// The page counts as asked for at once, so a second call before the answer asks for
			// the next one (onError steps back).
			DBManager.loadSubCollections(listReceiver, product, collection, ++currentPage);
		}
	}

	public boolean hasMorePages() {
		// With a total of 30, 20 loaded items give true and 30 give false.
		return totalElements < 0 || listItems.size() < totalElements;
	}

	@Override
	public boolean equals(Object obj) {
		// Two adapters are equal when their collections have the same vhxId.
		return obj != null && (obj instanceof CollectionCardViewAdapter) && ((CollectionCardViewAdapter)obj).getCollection().vhxId == collection.vhxId;
	}

	public int getTotalElements() {
		return totalElements;
	}

	private ListReceiver<VHXListItem> listReceiver = new ListReceiver<VHXListItem>() {

		// Whether the last set came from the database; such results redraw but do not call the
		// listener.
		private boolean fromDatabase = false;

		@Override
		public void setElements(List<VHXListItem> elements, boolean fromDatabase) {
			this.fromDatabase = fromDatabase;
			setListItems(elements);
		}

		@Override
		public void addElements(List<VHXListItem> elements) {
			listItems.addAll(elements);
		}

		@Override
		public void setTotalElements(int total) {
			CollectionCardViewAdapter.this.totalElements = total;
		}

		@Override
		public Context getContext() {
			return CollectionCardViewAdapter.super.getContext();
		}

		@Override
		public void onError(RetrofitError e, int page) {
			// Rewinds so a retry asks again for the failed page: failing page 3 sets currentPage
			// to 2, and the next fetchNextPage requests 3.
			currentPage = page - 1;
			if(onFetchItemsListener != null) {
				onFetchItemsListener.onError(e);
			}
		}

		@Override
		public void onElementsUpdated(List<VHXListItem> elements, int page) {
			// An earlier page answering late leaves the page asked for last.
			currentPage = Math.max(currentPage, page);
			notifyChanged();

			if(! fromDatabase && onFetchItemsListener != null) {
				onFetchItemsListener.onItemsLoaded();
			}
		}
	};
}
