/*
 * Holds the views for every row type in the package list. Each constructor looks up all three
 * views, so any view missing from a given layout stays null. Video cells bind a title, a position
 * and a thumbnail, and they report clicks to the adapter's listener together with the collection
 * item the cell was built with.
 */
package tv.vhx.item;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tv.vhx.BaseActivity;
import tv.vhx.BaseHolder;
import tv.vhx.R;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.imaging.ImageHelper;

class PackageHolder extends BaseHolder implements View.OnClickListener {
	private final TextView sectionTitle;
	private final TextView itemTitle;
	private final ImageView headerImage;
	private PackageAdapter.OnPackageItemSelectedListener onPackageItemSelectedListener;
	/**
	 * These fields are static, so all holders share them, and every new PackageAdapter overwrites
	 * them.
	 */
	public static String title;
	public static int color;
	public static String domain;
	private int position;
	private VHXItem item;

	PackageHolder(View itemView) {
		super(itemView);
		sectionTitle = (TextView) itemView.findViewById(R.id.title);
		itemTitle = (TextView) itemView.findViewById(R.id.package_item_title);
		headerImage = (ImageView) itemView.findViewById(R.id.package_item_header);
	}

	/**
	 * Header rows are forced to the given height, which the adapter passes as the wide-screen
	 * height.
	 */
	PackageHolder(View itemView, int height) {
		this(itemView);
		ViewGroup.LayoutParams params = itemView.getLayoutParams();
		params.height = height;
		itemView.setLayoutParams(params);
	}

	PackageHolder(View itemView, VHXItem item) {
		this(itemView);

		// Phone cells get the app background color; tablet cells keep the color from their layout.
		if (!SizeHelper.isTablet(itemView.getContext())) {
			itemView.setBackgroundColor(ContextCompat.getColor(itemTitle.getContext(), R.color.app_background));
		}
		this.item = item;
	}

	void setOnPackageItemSelectedListener(PackageAdapter.OnPackageItemSelectedListener listener) {
		this.onPackageItemSelectedListener = listener;
	}

	public void bindItem(VHXListItem item, int position) {
		itemView.setOnClickListener(this);
		itemTitle.setText(item.name);
		this.position = position;

		itemView.findViewById(R.id.svod_playlist_item_play).setVisibility(View.GONE);

		ImageHelper.load(headerImage, item.getListThumbnail());
	}

	void bindSection(String title) {
		sectionTitle.setText(title);
	}

	@Override
	public void onClick(View view) {
		// Blocks repeated taps before notifying the listener. Nothing happens when no listener was
		// set.
		BaseActivity.disableMultipleClicks(view);
		if (onPackageItemSelectedListener != null) {
			onPackageItemSelectedListener.onPackageItemSelected(item, position);
		}
	}

	static void setParentInfo(String title, int color, String domain) {
		PackageHolder.title = title;
		PackageHolder.color = color;
		PackageHolder.domain = domain;
	}
}
