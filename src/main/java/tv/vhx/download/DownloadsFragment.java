/*
 * Shows the list of offline downloads and keeps it live while visible. onResume refreshes the
 * adapter and starts a background thread that, once a second, posts notifyDataSetChanged to the
 * main thread so each row rebinds with fresh progress; onPause ends that loop by clearing
 * checkThread. Selecting a row opens the video detail screen, with the watchlist hidden when the
 * stored video is missing, has no owner or is owned by a package item. onCreate also asks
 * DLManager to update licenses.
 */
package tv.vhx.download;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.vhx.BaseFragment;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.download.DLManager;
import tv.vhx.video.VHXVideoDetailFragment;
import tv.vhx.video.playback.Playlist;

public class DownloadsFragment extends BaseFragment implements DownloadAdapter.OnDownloadItemSelectedListener {

    private DownloadAdapter adapter;
    private View noOfflineLayout;

    /**
     * The field is also the polling loop's run flag: a loop runs while the field holds its own
     * thread, so after onPause nulls it (or onResume sets a new one) it ends after its current sleep.
     */
    private volatile Thread checkThread;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        DLManager.instance().updateLicenses(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        inflate(inflater, R.layout.fragment_downloads, container);

        RecyclerView list = (RecyclerView) findViewById(R.id.download_list);
        // Must be found before setupList, because the adapter is built with this view.
        noOfflineLayout = findViewById(R.id.no_offline_files);

        setupList(list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        getHomeActivity().setSupportActionBar(toolbar);
        toolbar.setTitle("");

        Drawable backIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_back);
        // MULTIPLY tints the back icon with the toolbar items colour, passing black as the
        // argument.
        backIcon.setColorFilter(getHomeActivity().getToolbarItemsColor(Color.BLACK), PorterDuff.Mode.MULTIPLY);
        toolbar.setNavigationIcon(backIcon);

        return getRootView();
    }

    public void setupList(RecyclerView list){
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new DownloadAdapter(getActivity(), noOfflineLayout);
        adapter.setOnDownloadItemSelectedListener(this);
        list.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(adapter != null)
            adapter.refresh();

        // A new thread starts only when none is registered, so a second onResume without an
        // onPause in between does not start another loop.
        if(checkThread == null) {
            checkThread = new Thread() {

                @Override
                public void run() {

                    // This refresh runs on the polling thread, before the first tick.
                    if(adapter != null)
                        adapter.refresh();

                    while (checkThread == this) {
                        try {
                            sleep(1000);
                            // Adapter notifications touch the RecyclerView, so they are posted to
                            // the main thread instead of running on this thread.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                            });

                        } catch (InterruptedException e) {
                            // An interrupt only skips one tick; the loop continues while
                            // checkThread holds this thread.
                            e.printStackTrace();
                        }
                    }
                }
            };
            checkThread.start();
        }
    }

    @Override
    public int getStatusBarColor() {

        return ContextCompat.getColor(getContext(), R.color.black);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Clears items others have added, so this screen's toolbar shows no menu.
        menu.clear();

        // No menu to be displayed on this View.
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the field makes the running loop's check fail after its current sleep, so it
        // stops within about a second.
        checkThread = null;
    }

    @Override
    public boolean onBackPressed() {

        return false;
    }

    @Override
    public void onDownloadItemSelected(int position, Playlist playlist) {

        VHXVideoDetailFragment vhxVideoDetailFragment = VHXVideoDetailFragment.newInstance(playlist, playlist.get(position).id, null, position);

        boolean noWatchlist = false;

        VHXVideo video = DBManager.get(VHXVideo.class, playlist.get(position).id);
        // The watchlist is hidden when the stored video is missing, has no owner, or is owned by
        // an item that is a package.
        if(video == null || video.getOwner() == null || (video.getOwner() instanceof VHXItem && ((VHXItem) video.getOwner()).isPackage())){
            noWatchlist = true;
        }

        // Set on the arguments after newInstance and before navigating, so the detail fragment has
        // the flag when it reads its arguments.
        vhxVideoDetailFragment.getArguments().putBoolean(VHXVideoDetailFragment.NO_WATCHLIST_EXTRA, noWatchlist);

        getHomeActivity().navigateToFragment(vhxVideoDetailFragment);
    }
}
