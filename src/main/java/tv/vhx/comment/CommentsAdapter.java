/*
 * Loads a video's comments, or one parent comment's replies, page by page from the REST service
 * into a RecyclerView, and chooses each row's layout. loadComments starts at page 1 and the scroll
 * listener's fetchNextPage requests later pages. Both callbacks read the shared currentPage to
 * decide between replacing and appending, then notify the finished-loading listener. In reply mode
 * the parent stays at row 0 and later rows render as replies. A failed request is stored in error,
 * which turns rows into a tappable offline or error placeholder; that tap reaches the selection
 * listener as a null comment.
 */
package tv.vhx.comment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.BaseAdapter;
import tv.vhx.LoadPageOnScroll;
import tv.vhx.R;
import tv.vhx.api.CommentsHolder;
import tv.vhx.api.RestClient;
import tv.vhx.model.VHXComment;
import tv.vhx.model.VHXVideo;

public class CommentsAdapter extends BaseAdapter<VHXComment, CommentHolder> {
    /**
     * Row view types: getItemViewType returns them and onCreateViewHolder switches on them to pick
     * a layout.
     */
    private static final int COMMENTS = 14;
    private static final int ERROR = 17;
    private static final int NO_COMMENTS = 15;
    private static final int NO_CONNECTION = 16;
    private static final int REPLY = 18;
    /**
     * Page most recently requested. loadComments resets it to 1 and fetchNextPage pre-increments
     * it, so by the time a response arrives it names the page that response belongs to.
     */
    private int currentPage;
    /**
     * Last failed request, cleared by loadComments; while it is non-null, getItemViewType turns
     * rows at or past the reply count into an offline or error placeholder.
     */
    private RetrofitError error;
    /**
     * Set per load by loadComments; when true, the delayed reveal of the loading row leaves it
     * invisible.
     */
    private boolean hideLoading;
    private OnCommentSelectedListener onCommentSelectedListener;
    private OnCommentsFinishedLoadingListener onCommentsFinishedLoadingListener;
    /**
     * When non-null the adapter is in reply mode: this parent comment is kept at row 0 and
     * requests fetch its replies instead of the video's comments.
     */
    private VHXComment replyingToComment;
    /**
     * Delay in milliseconds before a loading row becomes visible, so quick responses never flash a
     * spinner.
     */
    private final long COMMENT_LOADING_WAIT_TIME = 2000;
    /**
     * Callback for video comments (not reply mode).
     */
    private final Callback<CommentsHolder> commentsCallback = new Callback<CommentsHolder>() {
        @Override
        public void success(CommentsHolder commentsHolder, Response response) {
            // Copies the received comments into a new list before handing them to the base
            // adapter.
            List<VHXComment> list = new ArrayList<>(commentsHolder.getComments());
            CommentsAdapter.this.setTotalElements(commentsHolder.total);
            // Page 1 replaces the list, as on a first load or refresh; any later page is appended
            // below the rows already shown.
            if (CommentsAdapter.this.currentPage == 1) {
                CommentsAdapter.this.setElements(list, true);
            } else {
                CommentsAdapter.this.addElements(list);
            }
            CommentsAdapter.this.notifyDataSetChanged();
            if (CommentsAdapter.this.onCommentsFinishedLoadingListener != null) {
                CommentsAdapter.this.onCommentsFinishedLoadingListener.onCommentsFinishedLoading(true);
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            if (CommentsAdapter.this.onCommentsFinishedLoadingListener != null) {
                CommentsAdapter.this.onCommentsFinishedLoadingListener.onCommentsFinishedLoading(false);
            }
            CommentsAdapter.this.onError(retrofitError, CommentsAdapter.this.currentPage);
        }
    };
    /**
     * Callback for a parent comment's replies; its response also carries the parent's own data.
     */
    private final Callback<CommentsHolder> commentDetailCallback = new Callback<CommentsHolder>() {
        @Override
        public void success(CommentsHolder commentsHolder, Response response) {
            // Acts only in reply mode; with no parent set, a success response changes nothing and
            // no listener is told.
            if (CommentsAdapter.this.replyingToComment != null) {
                // Refreshes the local parent object in place from the response, so row 0 shows
                // current text, author and reply count.
                CommentsAdapter.this.replyingToComment.content = commentsHolder.content;
                CommentsAdapter.this.replyingToComment.createdAt = commentsHolder.createdAt;
                CommentsAdapter.this.replyingToComment.setCustomer(commentsHolder.getCustomer());
                CommentsAdapter.this.replyingToComment.comments_count = commentsHolder.commentsCount;
                CommentsAdapter.this.replyingToComment.setLinks(commentsHolder._links);
                // On page 1 the parent is prepended to the replies. For example, 3 replies with
                // total 3 become [parent, r1, r2, r3] and the total set below is 4, counting the
                // parent row.
                if (CommentsAdapter.this.currentPage == 1) {
                    commentsHolder.getComments().add(0, CommentsAdapter.this.replyingToComment);
                    CommentsAdapter.this.setElements(commentsHolder.getComments(), false);
                } else {
                    CommentsAdapter.this.addElements(commentsHolder.getComments());
                }
                CommentsAdapter.this.setTotalElements(commentsHolder.total + 1);
                CommentsAdapter.this.notifyDataSetChanged();
                if (CommentsAdapter.this.onCommentsFinishedLoadingListener != null) {
                    CommentsAdapter.this.onCommentsFinishedLoadingListener.onCommentsFinishedLoading(true);
                }
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // Always reports page 1, since onError ignores the page and clears the list anyway.
            CommentsAdapter.this.onError(retrofitError, 1);
            if (CommentsAdapter.this.onCommentsFinishedLoadingListener != null) {
                CommentsAdapter.this.onCommentsFinishedLoadingListener.onCommentsFinishedLoading(false);
            }
        }
    };
    private VHXVideo video;

    interface OnCommentsFinishedLoadingListener {
        void onCommentsFinishedLoading(boolean success);
    }

    CommentsAdapter(Context context, VHXVideo video) {
        this(context, video, null);
    }

    /**
     * setReplyingToComment runs reloadAdapter, so a reply-mode adapter starts with the parent as
     * its only element before any request is made.
     */
    CommentsAdapter(Context context, VHXVideo video, VHXComment replyingToComment) {
        super(context);
        this.video = video;
        setReplyingToComment(replyingToComment);
    }

    /**
     * In reply mode the parent is in elements, so this stays true there unless the list is
     * cleared.
     */
    private boolean hasComments() {
        return this.elements.size() > 0;
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CommentHolder commentHolder;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        switch (viewType) {
            case COMMENTS:
            case REPLY:
                commentHolder = new CommentHolder(inflater.inflate(R.layout.comment_layout, parent, false), this.replyingToComment != null);
                break;
            case NO_COMMENTS:
            case NO_CONNECTION:
            case ERROR:
                int layoutId = R.layout.comments_error_layout;
                if (viewType == NO_COMMENTS) {
                    layoutId = R.layout.no_comments_layout;
                } else if (viewType == NO_CONNECTION) {
                    layoutId = R.layout.comments_offline_layout;
                }
                View view = inflater.inflate(layoutId, parent, false);
                // Tapping a placeholder (empty, offline, error) triggers a reload
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (CommentsAdapter.this.onCommentSelectedListener != null) {
                            CommentsAdapter.this.onCommentSelectedListener.onCommentSelected(null);
                        }
                    }
                });
                commentHolder = new CommentHolder(view, this.replyingToComment != null);
                break;
            // Loading row. It starts invisible and is revealed after COMMENT_LOADING_WAIT_TIME.
            case LOADING:
                commentHolder = new CommentHolder(inflater.inflate(R.layout.comment_loading, parent, false), this.replyingToComment != null);
                // Final copy so the delayed Runnable can reach the holder.
                final CommentHolder loadingHolder = commentHolder;
                if (commentHolder.itemView != null) {
                    // Only show the loading indicator if loading takes a while
                    commentHolder.itemView.setVisibility(View.INVISIBLE);
                    commentHolder.itemView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The holder may have been recycled for another row type during the
                            // delay, so only a holder still of type LOADING is revealed.
                            if (loadingHolder.itemView != null && loadingHolder.getItemViewType() == LOADING) {
                                loadingHolder.itemView.setVisibility(CommentsAdapter.this.hideLoading ? View.INVISIBLE : View.VISIBLE);
                            }
                        }
                    }, COMMENT_LOADING_WAIT_TIME);
                    break;
                } else {
                    break;
                }
            // Any unlisted type falls back to the package_video_description_tab layout.
            default:
                commentHolder = new CommentHolder(inflater.inflate(R.layout.package_video_description_tab, parent, false), this.replyingToComment != null);
                break;
        }
        return commentHolder;
    }

    @Override
    public void onBindViewHolder(final CommentHolder commentHolder, int position) {
        // Placeholder and loading rows have no comment to bind; they only get their padding
        // cleared and skip the base binding.
        if (commentHolder.getItemViewType() != COMMENTS && commentHolder.getItemViewType() != REPLY) {
            commentHolder.clearPadding();
            return;
        }
        super.onBindViewHolder(commentHolder, position);
        VHXComment comment = this.elements.get(position);
        // The click handler reads the comment from the tag, not from a captured variable, so a
        // recycled holder always reports the comment it currently shows.
        commentHolder.itemView.setTag(comment);
        commentHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommentsAdapter.this.onCommentSelectedListener != null) {
                    CommentsAdapter.this.onCommentSelectedListener.onCommentSelected((VHXComment) view.getTag());
                }
            }
        });
        // COMMENTS renders a top-level comment or the parent; REPLY renders a reply under it.
        if (commentHolder.getItemViewType() == COMMENTS) {
            commentHolder.bindComment(comment);
        } else if (commentHolder.getItemViewType() == REPLY) {
            commentHolder.bindReply(comment);
        }
    }

    /**
     * Empties the list while keeping the parent in reply mode and sets totalElements to 2; outside
     * reply mode totalElements keeps its earlier value.
     */
    private void reloadAdapter() {
        this.elements.clear();
        if (this.replyingToComment != null) {
            this.elements.add(this.replyingToComment);
            this.totalElements = 2;
        }
        notifyDataSetChanged();
    }

    @Override
    public void onError(RetrofitError retrofitError, int page) {
        this.error = retrofitError;
        reloadAdapter();
    }

    @Override
    public int getItemCount() {
        return Math.max(this.elements.size(), 1);
    }

    @Override
    public int getItemViewType(int position) {
        // In reply mode the parent does not count. With an error and elements [parent], size is 0,
        // so row 0 (the only row) becomes the placeholder instead of the parent.
        int size = this.elements.size();
        if (this.replyingToComment != null) {
            size--;
        }
        if (this.error != null && position >= size) {
            // No response means the request never reached the server (offline). Any HTTP error
            // response gives ERROR.
            return this.error.getResponse() == null ? NO_CONNECTION : ERROR;
        } else if (!hasComments()) {
            // Empty list: a spinner while still loading, otherwise the no-comments placeholder.
            return isStillLoading() ? LOADING : NO_COMMENTS;
        } else if (position == 0 || this.replyingToComment == null) {
            // In reply mode only row 0 is the parent. Every later row binds as a reply.
            return COMMENTS;
        } else {
            return REPLY;
        }
    }

    void setOnCommentsFinishedLoadingListener(OnCommentsFinishedLoadingListener onCommentsFinishedLoadingListener) {
        this.onCommentsFinishedLoadingListener = onCommentsFinishedLoadingListener;
    }

    void refreshComments() {
        refreshComments(false);
    }

    void refreshComments(boolean hideLoading) {
        loadComments(hideLoading);
    }

    /**
     * Resetting currentPage to 1 before the request makes the callback replace the list, and
     * clearing error lets rows render normally again.
     */
    private void loadComments(boolean hideLoading) {
        this.currentPage = 1;
        this.error = null;
        this.hideLoading = hideLoading;
        if (this.replyingToComment != null) {
            RestClient.getApiService().fetchRepliesForComment(this.replyingToComment.vhxId, this.video.hmURI, this.currentPage, this.commentDetailCallback);
        } else {
            RestClient.getApiService().fetchCommentsForVideo(this.video.hmURI, this.currentPage, this.commentsCallback);
        }
    }

    private void addOnScrollListener(RecyclerView recyclerView) {
        // Each call asks for the page after currentPage, using the same callback as the first page
        // so the response is appended.
        LoadPageOnScroll onScrollListener = new LoadPageOnScroll(this) {
            @Override
            public void fetchNextPage() {
                if (CommentsAdapter.this.replyingToComment != null) {
                    RestClient.getApiService().fetchRepliesForComment(CommentsAdapter.this.replyingToComment.vhxId, CommentsAdapter.this.video.hmURI, ++CommentsAdapter.this.currentPage, CommentsAdapter.this.commentDetailCallback);
                } else {
                    RestClient.getApiService().fetchCommentsForVideo(CommentsAdapter.this.video.hmURI, ++CommentsAdapter.this.currentPage, CommentsAdapter.this.commentsCallback);
                }
            }
        };
        recyclerView.addOnScrollListener(onScrollListener);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        addOnScrollListener(recyclerView);
    }

    void setReplyingToComment(VHXComment replyingToComment) {
        // Resets the rows straight away so the list matches the new mode before any request
        // returns.
        this.replyingToComment = replyingToComment;
        reloadAdapter();
    }

    public interface OnCommentSelectedListener {
        void onCommentSelected(VHXComment comment);
    }

    void setOnCommentSelectedListener(OnCommentSelectedListener onCommentSelectedListener) {
        this.onCommentSelectedListener = onCommentSelectedListener;
    }
}
