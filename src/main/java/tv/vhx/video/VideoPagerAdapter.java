package tv.vhx.video;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.comment.CommentBox;
import tv.vhx.comment.CommentsAdapter;
import tv.vhx.comment.CommentsView;
import tv.vhx.model.VHXVideo;
import tv.vhx.upnext.UpNextAdapter;
import tv.vhx.upnext.UpNextView;
import tv.vhx.video.playback.Playlist;

class VideoPagerAdapter extends PagerAdapter {

    private final Playlist upNextItems;
    private final VHXVideo video;
    /**
     * Cache of page views indexed like videoTabs; entries stay set after destroyItem, so the same
     * view is added again later.
     */
    private final View[] tabsContentView;
    private final Context context;
    private List<VideoTab> videoTabs;
    private UpNextView upNextList;
    private CommentsView commentsView;
    private UpNextAdapter.OnUpNextItemSelectedListener onUpNextItemSelectedListener;
    private CommentsAdapter.OnCommentSelectedListener onCommentSelectedListener;
    private CommentBox commentBox;

    VideoPagerAdapter(Context context, int videoPosition, Playlist playlist) {
        // Loads the stored video by the id of the playlist entry at videoPosition.
        this.video = DBManager.get(VHXVideo.class, playlist.get(videoPosition).id);
        this.context = context;
        upNextItems = new Playlist();
        // Copies only the entries after the current one: with 5 items and videoPosition 1, up next
        // holds items 2, 3 and 4, while the last position yields an empty list and no up-next tab.
        if (videoPosition >= 0 && playlist.size() > videoPosition) {
            for (int i = (videoPosition + 1); i < playlist.size(); i++) {
                upNextItems.add(playlist.get(i));
            }
        }
        videoTabs = new ArrayList<>();
        if (video.isCommentingEnabled) {
            videoTabs.add(VideoTab.COMMENTS);
        }
        if (!upNextItems.isEmpty()) {
            videoTabs.add(VideoTab.UP_NEXT);
        }
        tabsContentView = new View[videoTabs.size()];
    }

    @Override
    public int getCount() {
        return videoTabs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity check is enough.
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The listener fields are read only here, so setOnCommentSelectedListener and
        // setOnUpNextItemSelectedListener must be called before a page is first created for that
        // page to receive them.
        if (tabsContentView[position] == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (videoTabs.get(position) == VideoTab.COMMENTS) {
                tabsContentView[position] = inflater.inflate(R.layout.comments_tab, container, false);
                commentsView = (CommentsView) tabsContentView[position].findViewById(R.id.comments_view);
                if (commentBox != null) {
                    commentsView.setCommentBox(commentBox);
                }
                commentsView.setVideo(video);
                commentsView.setOnCommentSelectedListener(onCommentSelectedListener);
                commentsView.requestFocus();
            } else {
                tabsContentView[position] = inflater.inflate(R.layout.up_next_tab, container, false);
                upNextList = (UpNextView) tabsContentView[position].findViewById(R.id.up_next_view);
                upNextList.setUpNextItems(upNextItems);
                upNextList.setOnUpNextItemSelectedListener(onUpNextItemSelectedListener);

            }
        }

        if (tabsContentView[position] != null) {
            // Re-adds the cached view on every instantiate, matching destroyItem, which only
            // detaches it.
            container.addView(tabsContentView[position]);
        }
        return tabsContentView[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return videoTabs.get(position).getTitle(context);
    }

    void reloadUpNext() {
        // Passes the same upNextItems list again; nothing happens until the up-next page has been
        // created.
        if (upNextList != null) {
            upNextList.setUpNextItems(upNextItems);
        }
    }

    void setOnUpNextItemSelectedListener(UpNextAdapter.OnUpNextItemSelectedListener onUpNextItemSelectedListener) {
        this.onUpNextItemSelectedListener = onUpNextItemSelectedListener;
    }

    void setOnCommentSelectedListener(CommentsAdapter.OnCommentSelectedListener onCommentSelectedListener) {
        this.onCommentSelectedListener = onCommentSelectedListener;
    }

    /**
     * Stored so that a comments page created later still gets it, and applied at once if the page
     * already exists.
     */
    void setCommentBox(CommentBox commentBox) {
        this.commentBox = commentBox;
        if (commentsView != null) {
            commentsView.setCommentBox(commentBox);
        }
    }

    void refreshComments() {
        if (commentsView != null) {
            commentsView.refreshComments();
        }
    }

    void onTabSelected(int position) {
        // Selecting the comments tab shows the comment box and any other tab hides it; if no
        // comments view has been created yet, this does nothing.
        if (videoTabs.get(position) == VideoTab.COMMENTS) {
            if (commentsView != null) {
                commentsView.showCommentBox(true);
            }
        } else {
            if (commentsView != null) {
                commentsView.hideCommentBox(true);
            }
        }
    }

    private enum VideoTab {
        COMMENTS,
        UP_NEXT;

        public String getTitle(Context context) {
            switch (this) {
                case COMMENTS:
                    return context.getString(R.string.comments_tab_title);
                case UP_NEXT:
                    return context.getString(R.string.up_next_title);
            }
            // Reached only for a constant not handled above; both current constants return
            // earlier.
            return null;
        }
    }

}
