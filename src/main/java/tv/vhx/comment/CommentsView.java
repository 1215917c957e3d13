/*
 * Hosts a swipe-to-refresh comment list and the CommentBox used to write comments, and keeps the
 * box's visibility in step with loading and scrolling. setVideo or setReplyingToComment builds a
 * new CommentsAdapter, attaches it and starts a load. The adapter's finished-loading callback
 * stops the refresh spinner and records failure, and the scroll listener records scrolling down.
 * Together with an explicit hide, these three flags decide whether the box may show, and it is
 * shown only when all three are false.
 */
package tv.vhx.comment;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import tv.vhx.R;
import tv.vhx.model.VHXComment;
import tv.vhx.model.VHXVideo;

public class CommentsView extends RelativeLayout {
    private CommentBox commentBox;
    /**
     * Set by hideCommentBox and cleared by showCommentBox; while true, loads and scrolling never
     * show the box.
     */
    private boolean commentBoxHidden;
    private CommentsAdapter commentsAdapter;
    /**
     * True after the last load failed; keeps the box hidden until a later load succeeds.
     */
    private boolean commentsFailed;
    private RecyclerView commentsList;
    /**
     * True after scrolling down, false after scrolling back up; flips only on a change of
     * direction, so the box is not re-shown on every scroll frame.
     */
    private boolean commentsScrolled;
    private CommentsAdapter.OnCommentSelectedListener onCommentSelectedListener;
    private SwipeRefreshLayout refreshLayout;
    private VHXComment replyingToComment;
    private VHXVideo video;

    public CommentsView(Context context) {
        super(context);
        initViews();
    }

    public CommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CommentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CommentsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.comments_view, this);
        this.refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        this.commentsList = (RecyclerView) findViewById(R.id.comment_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        this.commentsList.setLayoutManager(linearLayoutManager);
        addOnScrollListener(this.commentsList);
        // Assumes an adapter already exists, since it dereferences commentsAdapter; swipe reloads
        // pass true so only the swipe spinner shows, not the list's loading row.
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CommentsView.this.commentsAdapter.refreshComments(true);
            }
        });
    }

    /**
     * Replaces any previous adapter with a new one on each call. setVideo must come first, because
     * the load started here reads video.hmURI.
     */
    private void setupAdapter() {
        this.commentsAdapter = new CommentsAdapter(getContext(), this.video);
        this.commentsAdapter.setReplyingToComment(this.replyingToComment);
        this.commentsAdapter.setOnCommentSelectedListener(new CommentsAdapter.OnCommentSelectedListener() {
            @Override
            public void onCommentSelected(VHXComment comment) {
                // A null comment means a placeholder was tapped: reload
                if (comment == null) {
                    CommentsView.this.commentsAdapter.refreshComments(true);
                } else if (CommentsView.this.onCommentSelectedListener != null) {
                    CommentsView.this.onCommentSelectedListener.onCommentSelected(comment);
                }
            }
        });
        this.commentsAdapter.setOnCommentsFinishedLoadingListener(new CommentsAdapter.OnCommentsFinishedLoadingListener() {
            @Override
            public void onCommentsFinishedLoading(boolean success) {
                if (CommentsView.this.refreshLayout != null) {
                    // Stops the swipe spinner whether the load succeeded or failed.
                    CommentsView.this.refreshLayout.setRefreshing(false);
                }
                if (success) {
                    CommentsView.this.commentsFailed = false;
                    // On success the box reappears only if the user is not scrolled down and has
                    // not hidden it.
                    if (CommentsView.this.commentBox != null && !CommentsView.this.commentsScrolled && !CommentsView.this.commentBoxHidden) {
                        CommentsView.this.commentBox.show(true);
                    }
                } else {
                    CommentsView.this.commentsFailed = true;
                    if (CommentsView.this.commentBox != null) {
                        CommentsView.this.commentBox.hide(true);
                    }
                }
            }
        });
        this.commentsList.setAdapter(this.commentsAdapter);
        this.commentsAdapter.refreshComments();
    }

    private void addOnScrollListener(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Hide the comment box when scrolling down, show it again when scrolling up
                if (!CommentsView.this.commentsScrolled && dy > 0) {
                    CommentsView.this.commentsScrolled = true;
                    if (CommentsView.this.commentBox != null) {
                        CommentsView.this.commentBox.hide(true);
                    }
                } else if (CommentsView.this.commentsScrolled && dy < 0) {
                    CommentsView.this.commentsScrolled = false;
                    // Scrolling up does not bring the box back after an explicit hide or a failed
                    // load.
                    if (CommentsView.this.commentBox != null && !CommentsView.this.commentBoxHidden && !CommentsView.this.commentsFailed) {
                        CommentsView.this.commentBox.show(true);
                    }
                }
            }
        });
    }

    public void setVideo(VHXVideo video) {
        // Each new video rebuilds the adapter and reloads from page 1.
        this.video = video;
        setupAdapter();
    }

    public void setReplyingToComment(VHXComment replyingToComment) {
        // Rebuilds the adapter in reply mode (or back to video mode for null), so video must
        // already be set.
        this.replyingToComment = replyingToComment;
        setupAdapter();
    }

    public void showCommentBox(boolean animated) {
        // Clears the hide flag even when the box cannot show yet, so a later successful load or
        // upward scroll can show it.
        this.commentBoxHidden = false;
        if (this.commentBox != null && !this.commentsScrolled && !this.commentsFailed) {
            this.commentBox.show(animated);
        }
    }

    public void hideCommentBox(boolean animated) {
        // Without a box nothing happens and the hide flag stays unchanged.
        if (this.commentBox != null) {
            this.commentBox.hide(animated);
            this.commentBoxHidden = true;
        }
    }

    public void setCommentBox(CommentBox commentBox) {
        this.commentBox = commentBox;
    }

    public void setOnCommentSelectedListener(CommentsAdapter.OnCommentSelectedListener onCommentSelectedListener) {
        this.onCommentSelectedListener = onCommentSelectedListener;
    }

    public void refreshComments() {
        // Does nothing before an adapter exists; otherwise reloads from page 1 without the list's
        // loading row.
        if (this.commentsAdapter != null) {
            this.commentsAdapter.refreshComments(true);
        }
    }
}
