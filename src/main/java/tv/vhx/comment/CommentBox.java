/*
 * Builds a comment input bar that switches between a sign-in prompt and a compose mode, depending
 * on whether the user has authenticated access. A host calls configureForVideo to bind a video and
 * a callback, and may call setReplyingComment so that a post becomes a reply. The send button
 * trims the text, posts it through the REST service, and reports the created comment back through
 * the callback. An overlay view, placed into a container chosen by the host, is shown while the
 * input has focus. Taps outside the box hit the overlay and dismiss the keyboard, while taps on
 * the box pass through to it.
 */
package tv.vhx.comment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.BaseActivity;
import tv.vhx.PermissionManager;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.RestClient;
import tv.vhx.model.VHXComment;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.ClearFocusEditText;
import tv.vhx.util.ToastHelper;
import tv.vhx.util.connectivity.NetworkHelper;
import tv.vhx.util.imaging.ImageHelper;

/**
 * Watches its own input text so that the send button is enabled only for non-blank text.
 */
public class CommentBox extends RelativeLayout implements TextWatcher {

    /**
     * onCommentPosted receives the comment returned by the server after a successful post;
     * onRequestPermission fires when an unauthenticated user taps the sign-in click area.
     */
    public interface CommentBoxActionCallback{
        void onCommentPosted(VHXComment commentPosted);
        void onRequestPermission();
    }

    /**
     * Length of the show/hide slide animation, in milliseconds.
     */
    private final long ANIMATION_DURATION = 200l;

    private VHXVideo video;
    /**
     * When non-null, its hmURI is sent as the parent of the post and the reply hint is shown; null
     * means a top-level comment.
     */
    private VHXComment replyingComment;

    private ClearFocusEditText commentInput;
    private View hideKeyboardView;
    private RoundedImageView commentBoxAvatar;
    private TextView sendButton;
    private CommentBoxActionCallback actionCallback;
    /**
     * Only records the container passed to setHideKeyboardButtonContainer; it stays null until
     * that call.
     */
    private ViewGroup hideKeyboardButtonContainer;

    public CommentBox(Context context) {
        super(context);
        initViews();
    }

    public CommentBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CommentBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CommentBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Shared by every constructor: it inflates the layout into this view, creates the dismiss
     * overlay with no parent yet, wires the send, focus and text listeners, and then applies the
     * current permission state.
     */
    private void initViews() {
        inflate(getContext(), R.layout.comment_box_layout, this);

        commentInput = (ClearFocusEditText) findViewById(R.id.comment_box_input);
        // The overlay passes touches inside this box's on-screen bounds back to the box; every
        // other touch reaches its click listener, which hides the keyboard.
        hideKeyboardView = new KeyboardHideView(getContext(), this);
        hideKeyboardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });

        sendButton = (TextView) findViewById(R.id.send_button);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.disableMultipleClicks(v);
                sendButtonPressed();
            }
        });
        commentBoxAvatar = (RoundedImageView) findViewById(R.id.comment_box_avatar);
        ImageHelper.loadAvatar(commentBoxAvatar, Preferences.with(getContext()).getThumbnail());

        commentInput.addTextChangedListener(this);
        commentInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Keeps the overlay visible only while the input is focused, so it catches outside
                // taps only during editing.
                commentInput.setCursorVisible(hasFocus);
                hideKeyboardView.setVisibility(hasFocus ? VISIBLE : GONE);
            }
        });

        updateCommentBoxPermissions();
    }

    public VHXVideo getVideo() {
        return video;
    }

    /**
     * Clears any draft and replaces the callback each time a video is bound. When commenting is
     * disabled, the box slides out (which also hides the keyboard) and the permission state is not
     * refreshed here.
     */
    public void configureForVideo(VHXVideo video, CommentBoxActionCallback commentBoxActionCallback) {
        this.video = video;
        commentInput.setText("");
        this.actionCallback = commentBoxActionCallback;
        if (video.isCommentingEnabled) {
            updateCommentBoxPermissions();
            show(true);
        } else {
            hide(true);
        }
    }

    public VHXComment getReplyingComment() {
        return replyingComment;
    }

    /**
     * Refreshing permissions here switches the hint to reply mode; in the authenticated case it
     * also clears the input.
     */
    public void setReplyingComment(VHXComment comment) {
        this.replyingComment = comment;
        updateCommentBoxPermissions();
    }

    /**
     * Without authenticated access, it hides the avatar, overlay, spinner and send button and
     * shows a click area that asks the host for permission. The callback is read at click time, so
     * a callback set later still receives the request. With access, the hint follows reply mode,
     * the text is cleared, and the compose controls are shown.
     */
    public void updateCommentBoxPermissions() {
        View clickArea = findViewById(R.id.click_area);
        ImageHelper.loadAvatar(commentBoxAvatar, Preferences.with(getContext()).getThumbnail());

        if (!PermissionManager.hasPermission(getContext(), PermissionManager.Permission.AUTHENTICATED_ACCESS)) {
            commentInput.setHint(R.string.comments_sign_in);
            commentInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.warm_grey_two));
            OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseActivity.disableMultipleClicks(view);
                    if (actionCallback != null) {
                        actionCallback.onRequestPermission();
                    }
                }
            };
            commentBoxAvatar.setVisibility(GONE);
            hideKeyboardView.setVisibility(GONE);
            findViewById(R.id.send_spinner).setVisibility(GONE);
            sendButton.setVisibility(GONE);
            clickArea.setOnClickListener(clickListener);
            clickArea.setVisibility(VISIBLE);
        } else {
            if (this.replyingComment == null) {
                commentInput.setHint(R.string.comments_hint);
            } else {
                commentInput.setHint(R.string.comments_reply_hint);
            }
            // Discards any draft every time this branch runs, including on calls from
            // setReplyingComment and configureForVideo.
            commentInput.setText("");
            commentBoxAvatar.setVisibility(VISIBLE);
            sendButton.setVisibility(VISIBLE);
            findViewById(R.id.send_spinner).setVisibility(VISIBLE);
            ImageHelper.loadAvatar(commentBoxAvatar, Preferences.with(getContext()).getThumbnail());
            clickArea.setVisibility(GONE);
        }
        // Focus is requested on the click area in both branches rather than left on the input.
        clickArea.requestFocus();
    }

    /**
     * Only focuses the input and forces the soft keyboard when access is authenticated, but the
     * overlay is made visible in both cases.
     */
    public void showKeyboard() {
        if(PermissionManager.hasPermission(getContext(), PermissionManager.Permission.AUTHENTICATED_ACCESS)) {
            commentInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        hideKeyboardView.setVisibility(VISIBLE);
    }

    /**
     * If the input had focus, clearing it also fires the focus listener, which hides the cursor
     * and the overlay; the overlay is then hidden explicitly as well.
     */
    public void hideKeyboard() {
        commentInput.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
        findViewById(R.id.click_area).requestFocus();
        hideKeyboardView.setVisibility(GONE);
    }

    public void show(boolean animated) {
        if (animated) {
            animateCommentBox(true);
        } else {
            setVisibility(VISIBLE);
        }
    }

    /**
     * Dismisses the keyboard before any visibility change, whether or not the change is animated.
     */
    public void hide(boolean animated) {
        hideKeyboard();

        if (animated) {
            animateCommentBox(false);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Slides the whole view along Y: shown means translation 0, and hidden means moved down by the
     * current height (a 120px box ends at translationY 120). The view becomes VISIBLE when a show
     * starts and GONE only after a hide ends, so it stays visible while sliding out. With a height
     * of 0 (not yet laid out), a hide only changes visibility.
     */
    private void animateCommentBox(final boolean show) {
        ViewCompat.animate(this)
                .translationY(show ? 0 : getHeight())
                .setDuration(ANIMATION_DURATION)
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        if (show) {
                            setVisibility(VISIBLE);
                        }
                    }
                })
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (!show) {
                            setVisibility(GONE);
                        }
                    }
                })
                .start();
    }

    /**
     * Blank or whitespace-only input sends nothing. The request carries the video URI, the trimmed
     * text as content, and, when replying, the parent's URI under comment. The send button is
     * hidden during the request and shown again after either outcome; only success clears the
     * text, so a failed draft stays for a retry.
     */
    private void sendButtonPressed() {
        String inputText = commentInput.getText().toString().trim();
        if (!inputText.isEmpty()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("video", video.hmURI);

            if (this.replyingComment != null) {
                params.put("comment", replyingComment.hmURI);
            }

            params.put("content", inputText);
            sendButton.setVisibility(GONE);
            hideKeyboard();

            RestClient.getApiService().postComment(params, new Callback<VHXComment>() {
                @Override
                public void success(VHXComment vhxComment, Response response) {
                    commentInput.setText("");
                    sendButton.setVisibility(VISIBLE);
                    if (actionCallback != null) {
                        actionCallback.onCommentPosted(vhxComment);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // No HTTP response means the request got no answer, so the toast tells an
                    // offline device apart from an unreachable server. Any response, such as an
                    // error status, gets the generic retry message instead.
                    if(error.getResponse() == null)
                        ToastHelper.showToast(getContext(), NetworkHelper.isNetworkAvailable(getContext()) ?
                                R.string.could_not_reach_server : R.string.no_internet_connection );
                    else
                        ToastHelper.showToast(getContext(), R.string.please_try_again);
                    sendButton.setVisibility(VISIBLE);
                }
            });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    /**
     * Uses the same trimmed-non-empty test as sendButtonPressed: "   " leaves the button disabled
     * and greyed, while " a" enables it in white.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (charSequence.toString().trim().length() > 0) {
            sendButton.setEnabled(true);
            sendButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        } else {
            sendButton.setEnabled(false);
            sendButton.setTextColor(ContextCompat.getColor(getContext(), R.color.greyish_brown));
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    public ViewGroup getHideKeyboardButtonContainer() {
        return hideKeyboardButtonContainer;
    }

    /**
     * Moves the overlay out of its current parent and into the given container, stretched to fill
     * it. Passing null detaches it and leaves it without a parent. Passing the same container
     * again removes the overlay and adds it back.
     */
    public void setHideKeyboardButtonContainer(ViewGroup container) {
        hideKeyboardButtonContainer = container;

        // Remove the hideKeyboardView from its current parent
        if (hideKeyboardView.getParent() != null && !hideKeyboardView.equals(container)) {
            ((ViewGroup) hideKeyboardView.getParent()).removeView(hideKeyboardView);
        }

        // Add the hideKeyboardView to the container passed in.
        if (hideKeyboardView.getParent() == null && container != null) {
            container.addView(hideKeyboardView);
            hideKeyboardView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            hideKeyboardView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Overlay that lets touches on the comment box through and handles every other touch itself.
     */
    private class KeyboardHideView extends View {

        private View touchTarget;

        public KeyboardHideView(Context context, View touchTarget) {
            super(context);
            this.touchTarget = touchTarget;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // The bounds are in screen coordinates, matching getRawX/getRawY, so the hit test does
            // not depend on which container holds the overlay.
            Rect bounds = new Rect();
            touchTarget.getGlobalVisibleRect(bounds);
            if (bounds.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return touchTarget.dispatchTouchEvent(ev);
            } else {
                return super.dispatchTouchEvent(ev);
            }
        }
    }
}
