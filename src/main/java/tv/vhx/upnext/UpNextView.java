/*
 * Hosts a vertical RecyclerView of up-next entries and owns its adapter, creating it on the first
 * setUpNextItems call and passing later playlists to it for a full refresh.
 */
package tv.vhx.upnext;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import tv.vhx.R;
import tv.vhx.video.playback.Playlist;

public class UpNextView extends RelativeLayout {

	private Playlist upNextItems;

	private RecyclerView upNextRecyclerView;
	private UpNextAdapter adapter;

	public UpNextView(Context context) {
		super(context);
		initViews();
	}

	public UpNextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public UpNextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public UpNextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews();
	}

	private void initViews() {
		// Inflates into this layout, so the list is a child found by id just below; every
		// constructor runs this.
		inflate(getContext(), R.layout.up_next_view, this);
		upNextRecyclerView = (RecyclerView)findViewById(R.id.up_next_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		upNextRecyclerView.setLayoutManager(layoutManager);
	}

	public void setUpNextItems(Playlist upNextItems) {
		this.upNextItems = upNextItems;
		setupAdapter();
	}

	private void setupAdapter() {
		// The adapter is created once and kept, so the RecyclerView is not re-attached and the
		// listener set on it survives new playlists.
		if (adapter == null) {
			this.adapter = new UpNextAdapter(getContext(), upNextItems);
			upNextRecyclerView.setAdapter(this.adapter);
		} else {
			adapter.updateItems(upNextItems);
		}
	}

	public void setOnUpNextItemSelectedListener(UpNextAdapter.OnUpNextItemSelectedListener onUpNextItemSelectedListener) {
		// Needs setUpNextItems first, since the adapter is null until then; rows already created
		// keep the listener they were given.
		adapter.setOnUpNextItemSelectedListener(onUpNextItemSelectedListener);
	}
}
