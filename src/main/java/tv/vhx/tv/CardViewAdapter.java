/*
 * Leanback adapter that feeds list items to a CardPresenter. It can be capped at maxCells: when
 * there are more items, one extra trailing cell holds a count string instead of an item.
 * notifyChanges posts the change notice to the main looper.
 */
package tv.vhx.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.List;

import tv.vhx.R;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;
import tv.vhx.tv.presenter.CardPresenter;

public class CardViewAdapter extends ObjectAdapter {

	private final Context context;
	protected List<VHXListItem> listItems;
	private int maxCells = Integer.MAX_VALUE;

	public CardViewAdapter(Context context) {
		super(new CardPresenter());
		this.context = context;
		listItems = new ArrayList<VHXListItem>();
	}

	public CardViewAdapter(Context context, boolean showParent) {
		super(new CardPresenter(showParent));
		this.context = context;
		listItems = new ArrayList<VHXListItem>();
	}

	@Override
	public int size() {
		// With 12 items and maxCells 10, size is 11, and position 10 becomes the count cell.
		return listItems.size() <= maxCells ? listItems.size() : maxCells + 1;
	}

	@Override
	public Object get(int position) {
		// The count string shows the full list size, for example 12, and it names videos or
		// collections by the type of the first item only.
		return position < maxCells ? listItems.get(position) :
				listItems.get(0) instanceof VHXVideo ?
				context.getString(R.string.tv_videos_count, listItems.size()) :
				context.getString(R.string.tv_collections_count, listItems.size());
	}

	public void setListItems(ArrayList<VHXListItem> listItems) {
		// Null becomes an empty list, while the List overload below stores null as given.
		if (listItems != null) {
			this.listItems = listItems;
		} else {
			this.listItems = new ArrayList<VHXListItem>();
		}
	}

	public void setListItems(List<VHXListItem> listItems) {
		this.listItems = listItems;
	}

	public void notifyChanges() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifyChanged();
			}
		});
	}

	public List<VHXListItem> getListItems() {
		return listItems;
	}

	/**
	 * Takes effect on the next size and get calls, and no change notice is sent here.
	 */
	public void setMaxCells(int limit) {
		maxCells = limit;
	}

	public Context getContext() {
		return context;
	}

}
