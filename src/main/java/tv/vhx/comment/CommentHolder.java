/*
 * Binds a comment to a list row: its trimmed text, the user name, an avatar, and a footer with a
 * relative timestamp. In a top-level row outside the detail screen, the footer also gets a reply
 * count (when above zero) and a reply label; replies and detail rows show only the time. Rows
 * whose layout lacks the content view skip every bind.
 */
package tv.vhx.comment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import tv.vhx.BaseHolder;
import tv.vhx.R;
import tv.vhx.model.VHXComment;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.imaging.ImageHelper;
import tv.vhx.util.time.ReadableRelativeTimeSpan;

public class CommentHolder extends BaseHolder {

    private final TextView commentContent;
    private TextView commentAmountText;
    private final boolean isCommentDetail;
    private View cellDivider;
    private CircleImageView commentAvatar;
    private TextView commentUser;

    /**
     * Looks up the other views only when the content view exists, so they stay null for rows
     * without it.
     */
    public CommentHolder(View itemView, boolean isCommentDetail) {
        super(itemView);

        commentContent = (TextView) itemView.findViewById(R.id.comment_content);
        this.isCommentDetail = isCommentDetail;

        if (commentContent != null) {
            commentUser = (TextView) itemView.findViewById(R.id.comment_user);
            commentAvatar = (CircleImageView) itemView.findViewById(R.id.comment_avatar);
            commentAmountText = (TextView) itemView.findViewById(R.id.comments_amount);
            cellDivider = itemView.findViewById(R.id.comment_divider);
        }
    }

    /**
     * Extra padding hides the divider, and clearPadding shows it again.
     */
    @Override
    public void addNeededPadding() {
        super.addNeededPadding();
        if (cellDivider != null) {
            cellDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public void clearPadding() {
        super.clearPadding();
        if (cellDivider != null) {
            cellDivider.setVisibility(View.VISIBLE);
        }
    }

    public void bindComment(VHXComment comment) {
        bindComment(comment, false);
    }

    private void bindComment(VHXComment comment, boolean isReply) {
        if (commentContent != null) {
            commentContent.setText(comment.content.trim());
            commentUser.setText(comment.getUserName());
            ImageHelper.loadAvatar(commentAvatar, comment.getUserThumb());
            String footerText = getTime(comment.createdAt);
            // With 3 replies the footer is the time, the formatted count with its plural word, and
            // the reply label; with 0 replies it is the time and the reply label.
            if (!isReply && !isCommentDetail) {
                int repliesCount = comment.comments_count;
                String repliesText = itemView.getContext().getResources()
                        .getQuantityString(R.plurals.replies, repliesCount);
                footerText += repliesCount > 0 ? " " + itemView.getContext().getString(
                        R.string.comments_reply_count, repliesCount, repliesText) : "";
                footerText += " " + itemView.getContext().getString(R.string.comments_reply);
            }
            commentAmountText.setText(footerText);
        }
    }

    /**
     * Indents the avatar by 40 and shrinks it to 24 by 24, each converted to pixels through
     * SizeHelper, then binds the comment without the reply-count footer.
     */
    public void bindReply(VHXComment comment) {
        if (commentContent != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                    commentAvatar.getLayoutParams();
            params.leftMargin = SizeHelper
                    .getPixels(commentAvatar.getContext(), 40.0F);
            params.width = SizeHelper
                    .getPixels(commentAvatar.getContext(), 24.0F);
            params.height = SizeHelper
                    .getPixels(commentAvatar.getContext(), 24.0F);
            commentAvatar.setLayoutParams(params);
            bindComment(comment, true);
        }
    }

    /**
     * Under 60 elapsed seconds reads as just now (45000 ms gives 45 s); longer spans are formatted
     * with minutes as the smallest unit and wrapped in comments_time. A future date gives a
     * negative span, which is below 60 and so also reads as just now.
     */
    private String getTime(Date date) {
        Date now = Calendar.getInstance().getTime();
        long duration = now.getTime() - date.getTime();
        long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(duration);

        if (elapsedSeconds < 60) {
            return itemView.getContext().getString(R.string.comments_time_just_now);
        } else {
            CharSequence relativeTime = ReadableRelativeTimeSpan.INSTANCE.fromMilliseconds(itemView.getContext(),
                    duration, ReadableRelativeTimeSpan.TimeSpanUnit.MINUTES);
            return itemView.getContext().getString(R.string.comments_time, relativeTime);
        }
    }
}
