/*
 * Shows one comment's thread: a header describing the video, a list of its replies, and a reply
 * box aimed at that comment with the keyboard opened. The video travels by id and is reloaded from
 * the local database, while the comment travels as a parcelable in the arguments. Posting a reply
 * refreshes the list. A sign-in request goes to the home activity's video detail fragment, and
 * updateCommentPermissions reapplies the permission state and reopens the keyboard.
 */
package tv.vhx.comment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tv.vhx.BaseFragment;
import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.browse.HomeActivity;
import tv.vhx.model.VHXComment;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.DateUtils;
import tv.vhx.util.ToastHelper;
import tv.vhx.util.imaging.ImageHelper;
import tv.vhx.video.VHXVideoDetailFragment;

public class CommentDetailFragment extends BaseFragment {

    public static final String COMMENT_VIDEO_ID_KEY = "CommentDetailFragment.CommentVideoId";
    public static final String COMMENT_KEY = "CommentDetailFragment.Comment";

    private VHXVideo video;
    private VHXComment detailedComment;

    private CommentsView commentsView;
    private CommentBox commentBox;

    /**
     * Stores only the video's id; if the database lookup on creation yields null, the fragment
     * shows an error and goes back.
     */
    public static CommentDetailFragment newInstance(VHXVideo vhxVideo, VHXComment detailedComment) {
        CommentDetailFragment fragment = new CommentDetailFragment();
        Bundle args = new Bundle();
        args.putLong(COMMENT_VIDEO_ID_KEY, vhxVideo.vhxId);
        args.putParcelable(COMMENT_KEY, detailedComment);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        inflate(inflater, R.layout.activity_comment_detail, container);

        loadArgs();

        // Missing arguments leave both fields null and also take this branch; the root view is
        // still returned.
        if(video == null || detailedComment == null) {
            ToastHelper.showToast(getContext(), getString(R.string.comments_load_error));
            getActivity().onBackPressed();
        } else {
            View headerBackButton = findViewById(R.id.comment_detail_back_button);
            headerBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });

            commentsView = (CommentsView) findViewById(R.id.detail_comments_view);
            commentBox = (CommentBox) findViewById(R.id.reply_comment_box);
            initCommentDetail();
        }

        return getRootView();
    }

    private void loadArgs() {
        if (getArguments() != null) {
            // 0 is the fallback id when the key is absent.
            video = DBManager.get(VHXVideo.class, getArguments().getLong(COMMENT_VIDEO_ID_KEY, 0l));
            detailedComment = getArguments().getParcelable(COMMENT_KEY);
        }
    }

    /**
     * configureForVideo applies permissions while the reply target is still unset, so
     * setReplyingComment runs afterwards to switch the hint to reply mode. The overlay is attached
     * to the root view before showKeyboard makes it visible.
     */
    private void initCommentDetail() {
        initCommentDetailHeader();

        commentsView.setVideo(video);
        commentsView.setReplyingToComment(detailedComment);

        commentBox.configureForVideo(video, new CommentBox.CommentBoxActionCallback() {
            @Override
            public void onRequestPermission() {
                // Each step can come back null, and any null ends the request without showing the
                // sign-in flow.
                HomeActivity activity = getHomeActivity();
                if(activity != null) {
                    VHXVideoDetailFragment videoDetailFragment = activity.getVideoDetailFragment();
                    if(videoDetailFragment != null) {
                        videoDetailFragment.checkAccess(VHXVideoDetailFragment.Source.COMMENT);
                    }
                }
            }

            @Override
            public void onCommentPosted(VHXComment commentPosted) {
                commentsView.refreshComments();
            }
        });

        commentsView.setCommentBox(commentBox);
        commentBox.setHideKeyboardButtonContainer((ViewGroup) getRootView());
        commentBox.setReplyingComment(detailedComment);
        commentBox.showKeyboard();
    }

    private void initCommentDetailHeader() {
        TextView title = (TextView) findViewById(R.id.comment_detail_title);
        TextView durationAndDate = (TextView) findViewById(R.id.comment_detail_duration_and_date);
        ImageView thumb = (ImageView) findViewById(R.id.comment_detail_thumb);

        title.setText(video.name);
        String dateString = DateUtils.getFormattedDate(title.getContext(), video.createdAt);
        String durationString = video.getFormattedDuration(title.getContext());
        // A duration of exactly "0s" counts as no duration and is dropped: "3m" with date D gives
        // "3m  •  D", but "0s" gives just D.
        dateString = "0s".equals(durationString) ? dateString : durationString + "  •  " + dateString;
        durationAndDate.setText(dateString);
        ImageHelper.load(thumb, video.getListThumbnail());
    }

    /**
     * Called when access may have changed; it reapplies the sign-in or compose state and opens the
     * keyboard only if access is now authenticated.
     */
    public void updateCommentPermissions() {
        commentBox.updateCommentBoxPermissions();
        commentBox.showKeyboard();
    }

    @Override
    public int getPreviousStatusBarColor() {
        return ContextCompat.getColor(getContext(), R.color.black);
    }

    @Override
    public int getStatusBarColor() {
        return ContextCompat.getColor(getContext(), R.color.black);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
