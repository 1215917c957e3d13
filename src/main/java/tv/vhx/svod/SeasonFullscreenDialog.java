/*
 * Builds a fullscreen dialog from the season chooser layout. It shows the caller's
 * CollectionSeasonAdapter in a vertical list under a seasons title, and it calls the caller's
 * listener on dismiss.
 */
package tv.vhx.svod;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import tv.vhx.R;
import tv.vhx.collection.CollectionSeasonAdapter;
import tv.vhx.dialog.CustomDialog;

public class SeasonFullscreenDialog extends CustomDialog.Builder {

	private CollectionSeasonAdapter seasonAdapter;

	public SeasonFullscreenDialog(Context context, CollectionSeasonAdapter seasonAdapter, DialogInterface.OnDismissListener onDismissListener) {
		super(context, R.layout.season_chooser_dialog);

		this.seasonAdapter = seasonAdapter;
		setOnDismissListener(onDismissListener);

		setFullscreen(true);

		// Must run after seasonAdapter is assigned, because init binds that field to the list.
		init();
	}

	private void init() {
		((TextView) rootView.findViewById(R.id.toolbar_title)).setText(R.string.seasons);

		RecyclerView list = (RecyclerView) rootView.findViewById(R.id.list);
		list.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
		list.setAdapter(seasonAdapter);
	}

}
