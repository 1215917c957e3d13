/*
 * Base adapter that sorts list items and fills a grid with an optional header cell, the element
 * cells and trailing loading cells. The active comparator is kept in currentSort, which starts as
 * DEFAULT (position, then name). sortBy(int) maps an index to a comparator, stores it, re-sorts
 * the current elements and redraws. New data passed to setElements is sorted with that same
 * comparator, but only when the adapter has an item or a collection with a positive vhxId.
 */
package tv.vhx.svod;

import android.content.Context;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.vhx.BaseAdapter;
import tv.vhx.BaseHolder;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.SizeHelper;

public abstract class ListItemAdapter<T extends BaseHolder> extends BaseAdapter<VHXListItem, T> {

	/**
	 * Ascending position, with ties broken by case-insensitive name; positions 2 and 5 give -3, so
	 * the position-2 item comes first.
	 */
	private static final Comparator<VHXListItem> DEFAULT = new Comparator<VHXListItem>() {
		@Override
		public int compare(VHXListItem lhs, VHXListItem rhs) {
			int posComp = lhs.position - rhs.position;
			if (posComp == 0) {
				posComp = lhs.name.compareToIgnoreCase(rhs.name);
			}
			return posComp;
		}
	};

	/**
	 * Orders by ascending createdAt, so the earliest-created item comes first.
	 */
	public static final Comparator<VHXListItem> DATE_RELEASED = new Comparator<VHXListItem>() {
		@Override
		public int compare(VHXListItem lhs, VHXListItem rhs) {
			int dateComp = lhs.createdAt.compareTo(rhs.createdAt);
			if (dateComp == 0) {
				dateComp = lhs.createdAt.compareTo(rhs.createdAt);
			}
			return dateComp;
		}
	};

	/**
	 * Orders by ascending updatedAt.
	 */
	private static final Comparator<VHXListItem> CONTINUE_WATCHING = new Comparator<VHXListItem>() {
		@Override
		public int compare(VHXListItem lhs, VHXListItem rhs) {
			int dateComp = lhs.updatedAt.compareTo(rhs.updatedAt);
			if (dateComp == 0) {
				dateComp = lhs.updatedAt.compareTo(rhs.updatedAt);
			}
			return dateComp;
		}
	};

	private static final Comparator<VHXListItem> ALPHABETICAL_A_Z = new Comparator<VHXListItem>() {
		@Override
		public int compare(VHXListItem lhs, VHXListItem rhs) {
			return lhs.name.compareToIgnoreCase(rhs.name);
		}
	};

	/**
	 * The arguments are swapped so that names sort from Z to A.
	 */
	private static final Comparator<VHXListItem> ALPHABETICAL_Z_A = new Comparator<VHXListItem>() {
		@Override
		public int compare(VHXListItem lhs, VHXListItem rhs) {
			return rhs.name.compareToIgnoreCase(lhs.name);
		}
	};

	/**
	 * Collections go before videos. Among collections, the larger itemsCount comes first: 10
	 * against 3 gives 3 - 10 = -7, so the 10-item collection leads. Equal counts, and any other
	 * pair of types, fall back to name order.
	 */
	public static final Comparator<VHXListItem> MOST_VIDEOS = new Comparator<VHXListItem>() {
		@Override
		public int compare(VHXListItem lhs, VHXListItem rhs) {
			int i;
			if (lhs instanceof VHXCollection && rhs instanceof VHXCollection) {
				i = ((VHXCollection) rhs).itemsCount - ((VHXCollection) lhs).itemsCount;
				if (i == 0) {
					i = lhs.name.compareToIgnoreCase(rhs.name);
				}
			} else if (lhs instanceof VHXCollection && rhs instanceof VHXVideo) {
				i = -1;
			} else if (lhs instanceof VHXVideo && rhs instanceof VHXCollection) {
				i = 1;
			} else {
				i = lhs.name.compareToIgnoreCase(rhs.name);
			}
			return i;
		}
	};

	/**
	 * setElements reuses this comparator, so reloaded data keeps the order the user last chose.
	 */
	private Comparator<? super VHXListItem> currentSort = DEFAULT;

	protected VHXCollection collection;
	private VHXItem item;

	/**
	 * Holds the raw index last passed to sortBy(int), with no range check.
	 */
	private int sortIndex;

	/**
	 * Each constructor sets only one of collection or item; the other stays null.
	 */
	protected ListItemAdapter(Context context, VHXCollection collection) {
		super(context);

		this.collection = collection;
	}

	protected ListItemAdapter(Context context, VHXItem item) {
		super(context);

		this.item = item;
	}

	/**
	 * The header occupies position 0 only on non-tablet screens.
	 */
	protected boolean hasHeader() {
		return !SizeHelper.isTablet(getContext());
	}

	protected int getCellsOffset() {
		return hasHeader() ? 1 : 0;
	}

	@Override
	public void setElements(List<VHXListItem> elements, boolean fromDatabase) {
		// && binds tighter than ||, so sorting happens when item is set, or when collection is set
		// with vhxId above 0. A collection with vhxId 0 keeps its incoming order.
		setElements(elements, fromDatabase, item != null || collection != null && collection.vhxId > 0L);
	}

	/**
	 * Sorts the caller's list in place before handing it on, so the caller sees the reordering.
	 */
	private synchronized void setElements(List<VHXListItem> elements, boolean fromDatabase, boolean sort) {
		if (sort) {
			Collections.sort(elements, currentSort);
		}

		super.setElements(elements, fromDatabase);
	}

	@Override
	public void onElementsUpdated(List<VHXListItem> elements, int page) {
		super.onElementsUpdated(elements, page);
	}

	@Override
	public int getItemCount() {
		// If getLoadingCount returns 1, then 5 elements on a phone give 5 + 1 header + 1 loading =
		// 7 cells.
		return elements.size() + getCellsOffset() + getLoadingCount();
	}

	@Override
	public int getItemViewType(int position) {
		// The trailing cell is LOADING while loading, and every non-header cell is LOADING while
		// elements is empty.
		return hasHeader() && position == 0 ?
				HEADER :
				isStillLoading() && position == getItemCount() - 1 || elements.isEmpty() ? LOADING : CELL;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public void sortBy(int index) {
		sortIndex = index;

		// Index 0, and any index other than 1, 2 or 3, falls to DATE_RELEASED, not DEFAULT.
		switch (index) {
		case 1:
			sortBy(ALPHABETICAL_A_Z);
			break;
		case 2:
			sortBy(ALPHABETICAL_Z_A);
			break;
		case 3:
			sortBy(CONTINUE_WATCHING);
			break;
		default:
			sortBy(DATE_RELEASED);
			break;
		}
	}

	private void sortBy(Comparator<? super VHXListItem> comparator) {
		currentSort = comparator;
		// Sorts the stored elements in place and redraws every cell.
		Collections.sort(elements, comparator);
		notifyDataSetChanged();
	}

}
