/*
 * Feeds a collection's videos into a list as header, section, loading and video cells, and pages
 * them in from DBManager. The fragment calls fetchNextPage, and DBManager answers through
 * onElementsUpdated, which records the page, or through onError, which retries once and then
 * reports a network failure. Selection and error callbacks go to one listener, which is copied
 * into each video holder when that holder is created.
 */
package tv.vhx.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

import retrofit.RetrofitError;

import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.svod.ListItemAdapter;

class PackageAdapter extends ListItemAdapter<PackageHolder> {

	interface OnPackageItemSelectedListener {
		void onPackageItemSelected(VHXItem item, int position);

		void onNetworkError();
	}

	private OnPackageItemSelectedListener onPackageItemSelectedListener;
	private final VHXItem item;
	private final LayoutInflater inflater;
	private final int height;
	/**
	 * Allows one automatic retry of a failed page. Only fetchNextPage re-arms it; a direct
	 * fetchPage call does not.
	 */
	private boolean retry = true;

	PackageAdapter(Context context, VHXItem item, int height) {
		super(context, item);
		this.height = height;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.item = item;
		// The holder fields are static, so each new adapter overwrites this parent info for every
		// holder.
		PackageHolder.setParentInfo(item.title, item.color, item.getDomain());
	}

	@Override
	public PackageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		PackageHolder holder;
		// Any type other than SECTION, LOADING and HEADER gets the item cell
		switch (viewType) {
			case SECTION:
				holder = new PackageHolder(
						inflater.inflate(R.layout.package_section_layout, parent, false));
				break;
			case LOADING:
				holder = new PackageHolder(
						inflater.inflate(R.layout.cell_loading, parent, false));
				break;
			case HEADER:
				holder = new PackageHolder(
						inflater.inflate(R.layout.package_header_layout, parent, false), height);
				break;
			default:
				holder = new PackageHolder(
						inflater.inflate(R.layout.package_cell_layout, parent, false), item);
				// The listener is captured when the holder is created, so it must be set before
				// the list creates its first cell.
				holder.setOnPackageItemSelectedListener(onPackageItemSelectedListener);
				break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(PackageHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		if (holder.getItemViewType() == SECTION) {
			holder.bindSection(item.title);
		} else if (holder.getItemViewType() == CELL){
			// Cell positions count the leading non-element rows as well. With an offset of 2,
			// adapter position 5 binds element 3.
			int itemPosition = position - getCellsOffset();
			VHXListItem listItem = getElement(itemPosition);
			holder.bindItem(listItem, itemPosition);
		}
	}

	void setOnPackageItemSelectedListener(OnPackageItemSelectedListener listener) {
		this.onPackageItemSelectedListener = listener;
	}

	@Override
	public List<VHXListItem> getElements() {
		return super.getElements();
	}

	private int currentPage = 0;

	@Override
	public synchronized void onElementsUpdated(List<VHXListItem> elements, int page) {
		super.onElementsUpdated(elements, page);
		// Remembered so that fetchNextPage can ask for the following page.
		currentPage = page;
	}

	void fetchNextPage() {
		retry = true;
		// A negative total does not block fetching. For example, with a total of 30 and 20 loaded
		// after page 2, page 3 is requested; with all 30 loaded, nothing is requested.
		if ((getElementsSize() == 0) || (totalElements < 0) || (getElementsSize() < totalElements)) {
			fetchPage(currentPage + 1);
		}
	}

	void fetchPage(int page) {
		DBManager.loadPackage(this, item, page);
	}

	@Override
	public void onError(RetrofitError error, int page) {
		if (retry) {
			retry = false;
			fetchPage(page);
		} else if ((error.getResponse() == null) && (onPackageItemSelectedListener != null)) {
				onPackageItemSelectedListener.onNetworkError();
		}
	}

	@Override
	public boolean isStillLoading() {
		// True only while the collection has videos but none have arrived yet, so an empty
		// collection never counts as loading.
		return item.videosCount > 0 && elements.isEmpty();
	}
}
