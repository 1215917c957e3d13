/*
 * Runs a two-step prompt that fades in, asks a first question, and then asks a second question
 * whose wording depends on the first answer. Step tracks the position: A1 is the first question,
 * A2 follows yes and A3 follows no. The same two buttons drive every step through
 * optionsClickListener. Yes at A2 opens the app's store entry, and yes at A3 opens a feedback
 * email. Every end goes through endedAppReview, which fades the view out, restores the first-step
 * texts once the fade finishes, and then notifies OnReviewEndedListener. Call initAppReview before
 * startReview so the view starts hidden at A1.
 */
package tv.vhx.util.rating;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.vhx.R;
import tv.vhx.util.SupportEmailHelper;

public class AppReviewDialog extends RelativeLayout {

	// Constants
	private final long ANIMATION_DURATION = 200;
	/**
	 * The store-app scheme is tried first; APP_STORE_LINK_PREFIX builds the web fallback used when
	 * no activity handles it.
	 */
	private final String APP_MARKET_LINK_PREFIX = "market://details?id=";
	private final String APP_STORE_LINK_PREFIX = "http://play.google.com/store/apps/details?id=";

	private TextView appReviewTitle;
	private TextView appReviewDescription;
	private Button appReviewYes;
	private Button appReviewNo;

	private Step appReviewCurrent;

	private OnReviewEndedListener onReviewEndedListener;

	private enum Step {
		A1,
		A2,
		A3
	}

	public interface OnReviewEndedListener {
		void onReviewEnded();
	}

	private OnClickListener optionsClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.app_review_yes:
					onAppReviewYes();
					break;
				case R.id.app_review_no:
					onAppReviewNo();
					break;
			}
		}
	};

	public AppReviewDialog(Context context) {
		super(context);
		initViews();
	}

	public AppReviewDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public AppReviewDialog(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public AppReviewDialog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews();
	}

	private void initViews() {
		// The inflated layout must contain both button ids, because setOnClickListener on a button
		// that was not found throws.
		inflate(getContext(), R.layout.app_review, this);

		appReviewYes = findViewById(R.id.app_review_yes);
		appReviewYes.setOnClickListener(optionsClickListener);
		appReviewNo = findViewById(R.id.app_review_no);
		appReviewNo.setOnClickListener(optionsClickListener);

		appReviewTitle = findViewById(R.id.app_review_title);
		appReviewDescription = findViewById(R.id.app_review_description);
	}

	public void initAppReview() {
		// Starts transparent and gone so that startReview's fade from 0 to 1 shows.
		// appReviewCurrent stays null until this runs, and switching on null throws in the click
		// handlers.
		this.setAlpha(0.0f);
		this.setVisibility(GONE);
		appReviewCurrent = Step.A1;
	}

	private void onAppReviewNo() {
		// At A1, no moves to A3 with the second-step texts; no at A2 or A3 ends the review.
		switch (appReviewCurrent) {
			case A1:
				appReviewTitle.setVisibility(INVISIBLE);
				appReviewDescription.setText(R.string.app_review_step_two_description_no);
				appReviewNo.setText(R.string.app_review_step_two_no);
				appReviewYes.setText(R.string.app_review_step_two_yes);
				appReviewCurrent = Step.A3;
				break;
			default:
				endedAppReview();
		}
	}

	private void onAppReviewYes() {
		switch (appReviewCurrent) {
			case A1:
				appReviewTitle.setVisibility(INVISIBLE);
				appReviewDescription.setText(R.string.app_review_step_two_description_yes);
				appReviewNo.setText(R.string.app_review_step_two_no);
				appReviewYes.setText(R.string.app_review_step_two_yes);
				appReviewCurrent = Step.A2;
				break;
			case A2:
				rateApp();
				endedAppReview();
				break;
			case A3:
				// At A3, yes opens the feedback email and then ends the review.
				SupportEmailHelper.openFeedbackEmailIntent(getContext());
				endedAppReview();
			default:
		}
	}

	/**
	 * Refills the first-step description, then fades in over ANIMATION_DURATION, 200 ms.
	 */
	public void startReview() {
		setAppReviewDescription();
		this.setVisibility(VISIBLE);
		ViewCompat.animate(this)
				.alpha(1.0f)
				.setDuration(ANIMATION_DURATION)
				.start();
	}

	/**
	 * Fades out over 500 ms; texts and title are reset in the end action, after the view is
	 * already gone.
	 */
	private void endedAppReview() {
		ViewCompat.animate(this)
				.alpha(0.0f)
				.setDuration(500)
				.withEndAction(
						new Runnable() {
							@Override
							public void run() {
								AppReviewDialog.this.setVisibility(GONE);
								setAppReviewDescription();
								appReviewTitle.setVisibility(VISIBLE);
								appReviewNo.setText(R.string.app_review_step_one_no);
								appReviewYes.setText(R.string.app_review_step_one_yes);
								if (onReviewEndedListener != null) {
									onReviewEndedListener.onReviewEnded();
								}
							}
						})
				.start();

		// The step resets at once, before the fade finishes, so a click during the fade is handled
		// as A1.
		appReviewCurrent = Step.A1;
	}

	public void setAppReviewDescription() {
		if (appReviewDescription != null) {
			String format = getResources().getString(R.string.app_review_step_one_description);
			String title = getResources().getString(R.string.svod_title);
			// Fills the step-one format with the svod_title string; this is skipped when the
			// description view was not found.
			String description = String.format(format, title);
			appReviewDescription.setText(description);
		}
	}

	private void rateApp() {
		final Uri uri = Uri.parse(APP_MARKET_LINK_PREFIX + getContext().getPackageName());
		final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

		// NO_HISTORY drops the store activity from history once it is left, and NEW_DOCUMENT with
		// MULTIPLE_TASK opens it in a separate task.
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		}
		goToMarket.addFlags(flags);

		try	{
			getContext().startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			// When nothing handles the market scheme, the same package entry is opened as a web
			// page, without the flags above.
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(APP_STORE_LINK_PREFIX + getContext().getPackageName())));
		}
	}

	public void setOnReviewEndedListener(OnReviewEndedListener listener) {
		this.onReviewEndedListener = listener;
	}
}
