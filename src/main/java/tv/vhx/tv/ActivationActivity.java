/*
 * Runs TV activation. It fetches a code and shows it. While the screen is resumed, it polls for a
 * token every 2000 ms on mHandler. When a token with an access token arrives, polling stops, the
 * token is saved, and the branded product subscription is checked. Success finishes with
 * RESULT_OK. A server-answered failure clears the token, shows a not-subscribed dialog and
 * requests a new code. A failure with no response shows a toast and resumes polling. onPause stops
 * all pending work by clearing mHandler.
 */
package tv.vhx.tv;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.BrandedLogin;
import tv.vhx.api.CodeResponse;
import tv.vhx.api.RestClient;
import tv.vhx.api.TokenHolder;
import tv.vhx.branded.BrandedManager;
import tv.vhx.util.ToastHelper;

public class ActivationActivity extends LeanbackActivity {

	private final Handler mHandler = new Handler();

	private TextView codeView;

	private String code;

	private TokenHolder tokenHolder;

	/**
	 * Counts failed code requests, and the count is shown from the second failure on.
	 */
	private int errorCount = 0;

	/**
	 * True only between onResume and onPause, so a code that arrives while paused does not start
	 * polling.
	 */
	private boolean resumed;

	private final Context context = this;

	private final retrofit.Callback<CodeResponse> codeResponseCallback = new retrofit.Callback<CodeResponse>() {
		@Override
		public void success(CodeResponse codeResponse, Response response) {
			code = codeResponse.code;
			codeView.setText(code);
			// Polling starts as soon as a code is shown, unless the screen is paused or left:
			// onResume starts it then.
			if (resumed) {
				mHandler.post(checkCode);
			}
		}

		@Override
		public void failure(RetrofitError error) {
			// The first failure shows no suffix, and the third shows " [3]".
			String countSuffix = ++errorCount > 1 ? " [" + errorCount + "]" : "";
			codeView.setText(getString(R.string.tv_failed_loading_code, countSuffix));
		}
	};

	private final Runnable checkCode = new Runnable() {
		@Override
		public void run() {
			// Each run fires a token request and reschedules itself in 2000 ms regardless of the
			// reply. The chain ends only when mHandler callbacks are removed.
			RestClient.getApiService().fetchToken(code, getClientId(context), getClientSecret(context), checkCallback);
			mHandler.postDelayed(checkCode, 2000);
		}
	};

	private final retrofit.Callback<TokenHolder> checkCallback = new retrofit.Callback<TokenHolder>() {
		@Override
		public void success(TokenHolder tokenHolder, Response response) {
			// A reply with no access token means the code is not activated yet, and polling simply
			// continues.
			if (tokenHolder.getAccessToken() != null) {
				mHandler.removeCallbacksAndMessages(null);
				// The token is saved here and again on subscription success. A subscription
				// failure that has a server response clears it.
				Preferences.with(context).setToken(tokenHolder);
				ActivationActivity.this.tokenHolder = tokenHolder;
				String productUrl = "https://api.streaming.example/products/" + BrandedManager.getBrandedProductId(ActivationActivity.this);
				RestClient.getApiService().checkSubscription(productUrl, brandedCallback);
			}
		}

		@Override
		public void failure(RetrofitError error) {
			error.printStackTrace();
		}
	};

	private final retrofit.Callback<BrandedLogin> brandedCallback = new retrofit.Callback<BrandedLogin>() {

		@Override
		public void success(BrandedLogin brandedLogin, Response response) {
			Preferences.with(context).setToken(tokenHolder);
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void failure(RetrofitError error) {
			error.printStackTrace();

			// A null response means the server was never reached, so the code is kept and polling
			// resumes. Any server reply is treated as no subscription.
			if (error.getResponse() == null) {
				ToastHelper.showToast(ActivationActivity.this, isNetworkAvailable() ? R.string.could_not_reach_server : R.string.no_internet_connection);
				mHandler.postDelayed(checkCode, 2000);
			} else {
				Preferences.with(context).setToken(null);
				showNotSubscribedError();
			}
		}

	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tv_activation);

		TextView title = findViewById(R.id.activation_title);
		TextView support = findViewById(R.id.activation_support);
		TextView create = findViewById(R.id.activation_create_link);
		TextView activate = findViewById(R.id.activation_activate_link);
		codeView = findViewById(R.id.activation_code_value);

		String activationTitle = getString(R.string.tv_activate_branded, getString(R.string.svod_title));
		title.setText(activationTitle);

		String supportEmail = getString(R.string.tv_having_trouble_branded, getSupportEmail(ActivationActivity.this));
		support.setText(supportEmail);

		String link = getString(R.string.svod_custom_domain);
		create.setText(link);
		activate.setText(getString(R.string.activate_url, link));

		RestClient.init(this);
		RestClient.getApiService().fetchCode(RestClient.getCodeMap(this), codeResponseCallback);

		codeView.setText(R.string.tv_loading_ellipsis);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// Polling resumes only once a non-empty code has been received.
		if (code != null && !code.isEmpty()) {
			mHandler.post(checkCode);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		// Also drops a code refetch queued by showNotSubscribedError.
		mHandler.removeCallbacksAndMessages(null);
	}

	private void showNotSubscribedError() {
		String message = getString(R.string.tv_not_currently_subscribed, getString(R.string.svod_title), getString(R.string.svod_custom_domain), getSupportEmail(this));

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DarkDialog);
		builder.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(R.string.info_dialog_dismiss, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Removes any queued check first, so that this click adds exactly one
						// delayed check.
						mHandler.removeCallbacks(checkCode);
						mHandler.postDelayed(checkCode, 2000);
					}
				});
		builder.show();
		// A fresh code is requested at once; its arrival starts polling. Dismissing the dialog
		// restarts that polling after 2000 ms.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				codeView.setText(R.string.tv_loading_ellipsis);
				RestClient.getApiService().fetchCode(RestClient.getCodeMap(context), codeResponseCallback);
			}
		});
	}

}
