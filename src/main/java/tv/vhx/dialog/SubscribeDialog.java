/*
 * Runs a multi-step sign-up and sign-in dialog for subscriptions. A Step value passed to setStep
 * picks which of six layouts fades in, and the step is saved to Preferences so onResume can
 * rebuild or resume the dialog. Taps and the keyboard's Done action lead through email checks to a
 * branded-email request (brandedCallback). Its answer routes to a login request, free-account
 * creation, a store purchase through the host listener, or a restore. Purchase and restore answers
 * come back to purchaseCallback, and a 405 login answer moves to an ACTIVATION step and starts a
 * CheckThread. Its success handler shows SUCCESS and closes the dialog five seconds later. The
 * callbacks share the mutable step, subId, purchases and loadingDialog fields, so each reads
 * whatever step was set most recently.
 */
package tv.vhx.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

import tv.vhx.BaseActivity;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.BrandedLogin;
import tv.vhx.api.CheckThread;
import tv.vhx.api.CustomerResponse;
import tv.vhx.api.LoginResponse;
import tv.vhx.api.RestClient;
import tv.vhx.api.TokenHolder;
import tv.vhx.api.analytics.AnalyticsClient;
import tv.vhx.branded.BrandedManager;
import tv.vhx.inapp.PaymentListener;
import tv.vhx.inapp.PurchaseData;
import tv.vhx.inapp.Subscription;
import tv.vhx.util.LoggerHelper;
import tv.vhx.util.SupportEmailHelper;
import tv.vhx.util.ToastHelper;
import tv.vhx.util.connectivity.NetworkHelper;

/**
 * The builder is also the click, text, key, editor-action and payment listener for its own views,
 * so every handler below branches on the same step field.
 */
public class SubscribeDialog
        extends CustomDialog.Builder
        implements View.OnClickListener,
        TextWatcher,
        DialogInterface.OnKeyListener,
        TextView.OnEditorActionListener,
        PaymentListener {

    /**
     * Records where the dialog was opened: it labels analytics events "video" or "home", and
     * onResume uses it to pick the default first step.
     */
    public enum SubscribeDialogSource {
        HOME, VIDEO
    }

    /**
     * Host callbacks. onBuySubscription receives this dialog as the PaymentListener, so the store
     * result comes back through paymentSuccessful, paymentCanceled or paymentFailed.
     */
    public interface SubscribeDialogResultListener {
        void onBrowseSelected();

        void onFinished(Step step);

        void onBuySubscription(String subscriptionId, String email, PaymentListener listener);

        void onSubscribeSuccess();

        void onSubscribeCanceled();

        void onSignOut();
    }

    /**
     * Passed to the superclass and reused for the LoadingDialog so the spinner matches the
     * dialog's mode.
     */
    private boolean isFullscreen = false;

    /**
     * All six layouts live in rootView. Only the one held in current is meant to be visible;
     * animateLayout swaps them.
     */
    private View brandedStartLayout; //Layout displayed at start
    private View selectPlanLayout;
    private View signInLayout;
    private View accountLayout;
    private View successLayout;
    private View waitingLayout;

    private View subscribe;
    private View brandedSignIn;
    private View browse;
    private View freeAccount;
    private View monthly;
    private View yearly;
    private View signIn;
    private View link;
    private View close;
    private View back;

    /**
     * Underlines under the two email fields, recoloured by updateEmailField to show whether the
     * email is valid.
     */
    private View accountLine;
    private View sigInLine;

    private TextView brandedStartTitle;
    private TextView brandedStartMessage;
    private TextView subscribeTitle;
    private TextView subscribeMessage;
    private TextView accountContinue;
    private TextView signInContinue;
    private TextView emailSent;
    private TextView resendEmail;
    private CircularProgressView sendSpinner;
    private View contactSupport;
    private TextView successMessage;
    /**
     * Must never be null because animateLayout reads it. The constructor sets it to
     * selectPlanLayout, the only layout initViews leaves visible.
     */
    private View current;
    //views in account layout
    private EditText accountName;
    private EditText accountEmail;
    private TextView accountInvalid;
    //views in sign in
    private EditText signInEmail;
    private TextView signInInvalid;

    //global variables
    private CheckThread checkThread;
    /**
     * Time the resend spinner appeared. emailCallback uses it to keep the spinner on screen for at
     * least two seconds.
     */
    private long spinnerStartedAt;
    /**
     * Never null: the constructor substitutes an empty list. purchases is stored as given and
     * isEmpty is called on it without a check, so callers must pass a non-null list.
     */
    private final ArrayList<Subscription> subscriptions;
    private final ArrayList<PurchaseData> purchases;
    private SubscribeDialogSource source;

    /**
     * Id taken from the tag of the tapped plan card in paymentPressed. brandedCallback passes it
     * to onBuySubscription, and paymentSuccessful uses it to find the price.
     */
    private String subId;
    /**
     * Set true on entering either sign-in step and never cleared afterwards; SUCCESS reads it to
     * choose its message.
     */
    private boolean returningUser;
    /**
     * Null whenever no spinner is shown, so showLoadingDialog and dismissLoadingDialog keep at
     * most one open.
     */
    private LoadingDialog loadingDialog;
    /**
     * True only when restore starts from the "existing subscription" alert. A 404 from restore
     * then submits the account form at once instead of waiting for the user.
     */
    private boolean restoringFromPurchase;
    /**
     * Placeholder until newInstance calls setStep with the real first step.
     */
    private Step step = Step.PLAN;

    private SubscribeDialogResultListener subscribeDialogResultListener;

    /**
     * Static, so it is shared by every instance and rewritten by each constructor. The most
     * recently built dialog's product decides what checkBrandedEmail receives.
     */
    private static String productUrl;

    /**
     * Handles the answer to checkBrandedEmail. It branches on the step active when the answer
     * arrives, not the step active when the request was sent.
     */
    private final Callback<BrandedLogin> brandedCallback = new Callback<BrandedLogin>() {
        @Override
        public void success(BrandedLogin brandedLogin, Response response) {
            // A non-zero count means the email is already known. A login request is chained to
            // emailCallback, and the loading dialog stays up until that answer arrives.
            if (brandedLogin.count != 0) {
                RestClient.getApiService().getLogin(getLoginBody(), emailCallback);
            } else if (step == Step.SIGN_IN || step == Step.PLAN_SIGN_IN) {
                dismissLoadingDialog();

                ToastHelper.showToast(getContext(), R.string.subscription_not_subscribed);
                //change step
                setStep(Step.PLAN);

            } else if (step == Step.AVOD_ACCOUNT) {
                // An unknown email on the free-account form creates the account, and the answer
                // goes to purchaseCallback.
                createFreeAccount();
            } else {
                // Remaining steps (MONTHLY, YEARLY, REGISTER_PURCHASE, PLAN, and so on) are about
                // paying. If a store purchase already exists, the user is offered a restore
                // instead of buying again.
                if (!purchases.isEmpty()) {
                    dismissLoadingDialog();
                    String subscription = getString(R.string.subscription_already_subscribed, getContext().getString(R.string.svod_title));
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DarkDialog)
                            .setTitle(R.string.subscription_existing_found)
                            .setMessage(subscription)
                            .setCancelable(false)
                            .setPositiveButton(R.string.subscription_restore, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The flag is raised before restorePressed so that a 404 from
                                    // restore auto-submits the account form in purchaseCallback.
                                    restoringFromPurchase = true;
                                    restorePressed();
                                }
                            });

                    builder.setCancelable(true)
                            .setNegativeButton(R.string.dialog_cancel, null);

                    builder.show();
                } else if (subscribeDialogResultListener != null) {
                    String location = source == SubscribeDialogSource.VIDEO ? "video" : "home";
                    AnalyticsClient.sendEvent(getContext(), "signupstarted", location);

                    subscribeDialogResultListener.onBuySubscription(
                            subId,
                            Preferences.with(getContext()).getSubscriptionEmail(),
                            SubscribeDialog.this);
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            dismissLoadingDialog();
            error.printStackTrace();

            // A RetrofitError with no response means no HTTP answer arrived. The toast then
            // depends on whether the device has any network at all.
            if (error.getResponse() == null) {
                ToastHelper.showToast(
                        getContext(),
                        NetworkHelper.isNetworkAvailable(getContext()) ? R.string.could_not_reach_server : R.string.no_internet_connection);
            } else {
                // Any HTTP error status leads to the contact-support alert.
                supportDialog(R.string.please_try_again);
            }
        }
    };

    /**
     * Handles the login request, sent either after a known email or from the resend button. A 405
     * status is what moves the dialog into waiting for the email confirmation.
     */
    private final Callback<TokenHolder> emailCallback = new Callback<TokenHolder>() {
        @Override
        public void success(TokenHolder tokenHolder, Response response) {
            dismissLoadingDialog();

        }

        @Override
        public void failure(RetrofitError error) {
            dismissLoadingDialog();
            // Time left of the two-second minimum spinner display. Started 500 ms ago gives 1500;
            // started 2500 ms ago gives max(-500, 0) = 0.
            long timeDiff = Math.max(2000 - (System.currentTimeMillis() - spinnerStartedAt), 0);
            // Fades the spinner out once that remaining time has passed, whatever the outcome
            // below.
            ViewCompat.animate(sendSpinner).alpha(0.0f).setStartDelay(timeDiff);

            if (error.getResponse() == null) {
                ToastHelper.showToast(
                        getContext(),
                        NetworkHelper.isNetworkAvailable(getContext()) ? R.string.could_not_reach_server : R.string.no_internet_connection);
            } else if (error.getResponse().getStatus() == 405) {
                // Advances only from an entry step. nextStep maps, for example, SIGN_IN to
                // SIGN_IN_ACTIVATION. A resend from the waiting screen is already in an ACTIVATION
                // step and stays there.
                if (!step.name().contains("ACTIVATION"))
                    nextStep();
                // Closing is hidden while waiting, so the user can leave only by going back.
                rootView.findViewById(R.id.subscribe_close).setVisibility(View.GONE);

                // The 405 error body carries the user and a status URL. Both are saved so that
                // onResume can restart the check after the app returns.
                LoginResponse loginResponse = (LoginResponse) error.getBodyAs(LoginResponse.class);
                Preferences.with(getContext()).setUserDetails(loginResponse.user);
                Preferences.with(getContext()).setUserEmail(Preferences.with(getContext()).getSubscriptionEmail());

                // Drops the first character of the status URL: "/a/b" becomes "a/b". The trimmed
                // form is stored and passed to CheckThread.
                String urlString = loginResponse.statusUrl.substring(1);
                Preferences.with(getContext()).setStatusUrl(urlString);

                //if we are waiting for a verification, start thread to do it
                if (checkThread != null) {
                    // Cancels any earlier check so that only one CheckThread per dialog reports to
                    // listener.
                    checkThread.cancel();
                }
                checkThread = new CheckThread(getContext(), getLoginBody(), urlString, listener);
                checkThread.start();

                // setStep for an ACTIVATION step sets resendEmail to full alpha, so this runs only
                // after sendEmail hid the button. "Email sent" fades in when the spinner goes,
                // holds three seconds, then swaps back to the resend button.
                if (ViewCompat.getAlpha(resendEmail) == 0) {
                    ViewCompat.animate(emailSent)
                            .alpha(1.0f)
                            .setStartDelay(timeDiff)
                            .setListener(new ViewPropertyAnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(View view) {
                                    ViewCompat.animate(emailSent)
                                            .alpha(0.0f)
                                            .setDuration(300)
                                            .setStartDelay(3000);
                                    ViewCompat.animate(resendEmail)
                                            .alpha(1.0f)
                                            .setDuration(300)
                                            .setStartDelay(3000);
                                }
                            });
                }

            } else {
                // Any other status shows the support alert and brings the resend button back after
                // the spinner's remaining time.
                supportDialog(R.string.please_try_again);
                //resend button appears again
                ViewCompat.animate(resendEmail)
                        .alpha(1.0f)
                        .setDuration(300)
                        .setStartDelay(timeDiff);
            }
        }
    };

    /**
     * Shared by postPurchase (a paid purchase or a free account) and restore. Success stores the
     * token and user fields, then goes through the same listener.success path as a confirmed
     * email.
     */
    private final Callback<CustomerResponse> purchaseCallback = new Callback<CustomerResponse>() {
        @Override
        public void success(CustomerResponse customerResponse, Response response) {
            dismissLoadingDialog();

            Preferences.with(getContext()).setToken(customerResponse.getTokenHolder());
            Preferences.with(getContext()).setUserID(response.getHeaders());
            Preferences.with(getContext()).setUserName(customerResponse.name);
            Preferences.with(getContext()).setUserEmail(customerResponse.email);

            // Calls the check listener directly: the purchase response already holds a token, so
            // no email confirmation is awaited.
            listener.success();
        }

        @Override
        public void failure(RetrofitError error) {
            dismissLoadingDialog();
            error.printStackTrace();

            if (error.getResponse() == null) {
                ToastHelper.showToast(
                        getContext(),
                        NetworkHelper.isNetworkAvailable(getContext()) ? R.string.could_not_reach_server : R.string.no_internet_connection);

                // restore() starts a RESTORE request before the dialog is shown, so a network
                // failure in that step closes the dialog.
                if (step == Step.RESTORE) {
                    dismiss();
                }
            } else if (error.getResponse().getStatus() == 404) {
                //not found: ask for more info
                if (restoringFromPurchase) {
                    step = Step.REGISTER_PURCHASE;
                    accountContinue.performClick();
                }
                // The free-account form has no purchase to register, so it gets the support alert.
                // Other steps switch to the name-and-email form.
                if (step == Step.AVOD_ACCOUNT) {
                    supportDialog(R.string.please_try_again);
                } else {
                    setStep(Step.REGISTER_PURCHASE);
                }
                // The dialog may not be visible yet when this comes from restore(), so it is shown
                // here.
                if (!isShowing()) show();
            } else if(step == Step.RESTORE && error.getResponse().getStatus() == 402) {
                supportDialog(R.string.subscription_expired);
            } else {
                supportDialog(R.string.please_try_again);
            }
        }
    };

    /**
     * Success handler for both CheckThread and purchaseCallback. It logs a conversion for the
     * paying steps and an authentication for every other step, then shows SUCCESS.
     */
    private final CheckThread.CheckThreadListener listener = new CheckThread.CheckThreadListener() {
        @Override
        public void success() {
            String location = source == SubscribeDialogSource.VIDEO? "video" : "home";
            if (step == Step.MONTHLY || step == Step.YEARLY || step == Step.REGISTER_PURCHASE) {
                // The app events logger is used only when the app id resource is non-empty.
                if (!"".equals(getContext().getResources().getString(R.string.facebook_app_id))) {
                    AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                    logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
                }
                AnalyticsClient.sendEvent(getContext(), "conversion", location);
            } else {
                AnalyticsClient.sendEvent(getContext(), "authentication", location);
            }
            setStep(Step.SUCCESS);
            if (!isShowing()) show();
            // Closes the dialog five seconds after success. The runnable is posted on the main
            // looper whether or not the user has already closed the dialog.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SubscribeDialog.this.dismiss();
                }
            }, 5000);
            if (subscribeDialogResultListener != null) {
                subscribeDialogResultListener.onSubscribeSuccess();
            }
        }

        @Override
        public void failure() {

        }
    };

    public SubscribeDialogSource getSource() {
        return source;
    }

    /**
     * Builds the view tree and fills the plan cards from the store's subscription details. Only
     * subscriptions whose id equals the monthly or yearly id resource make a card visible; all
     * other ids are ignored.
     */
    private SubscribeDialog(Context context, ArrayList<Subscription> subscriptions, ArrayList<PurchaseData> purchases, boolean isFullscreen) {
        super(context, R.layout.subscribe_dialog, isFullscreen);

        this.isFullscreen = isFullscreen;

        //instance vars
        this.subscriptions = subscriptions == null ? new ArrayList<Subscription>() : subscriptions;
        this.purchases = purchases;
        // The product id from BrandedManager is appended to a fixed base, and the result is sent
        // with each branded-email check.
        productUrl = "https://api.streaming.example/products/" + BrandedManager.getBrandedProductId(getContext());

        this.returningUser = false;

        //find views from xml
        initViews();

        //deafult layout
        current = selectPlanLayout;

        //set titles and messages
        String subs_title = context.getString(R.string.subscription_join_title, context.getString(R.string.svod_title));
        // Both titles are built from the svod_title string, so the brand name is set in one
        // resource.
        String subs_msg = context.getString(R.string.subscription_title, context.getString(R.string.svod_title));
        String subs_join_msg = context.getString(R.string.subscription_join_message);
        String subs_def_msg = context.getString(R.string.subscription_message);

        subscribeTitle.setText(subs_title);
        brandedStartTitle.setText(subs_msg);
        subscribeMessage.setText(subs_join_msg);
        brandedStartMessage.setText(subs_def_msg);
        //show monthly and yearly plan if the google play returned with details
        for (Subscription s : this.subscriptions) {
            // Matches the store subscription to the monthly card by comparing against the id
            // resource.
            if (s.getId().equals(getString(R.string.monthly_id))) {
                // With a trial of 7 days, the calendar is moved 7 days ahead. MONTH gets +1 below
                // because Calendar months start at 0, and the starting-date string receives month,
                // day and year in that order.
                int days = context.getResources().getInteger(R.integer.svod_monthly_free_trial_length);
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, days);

                TextView title = (TextView) rootView.findViewById(R.id.monthly_title);
                TextView desc = (TextView) rootView.findViewById(R.id.monthly_description);

                String monthlyString = context.getString(R.string.subscription_monthly);

                // Stays empty when there is no trial, so the price text's third argument adds
                // nothing.
                String dynString = "";
                if (days > 0) {
                    monthlyString += String.format(Locale.US, context.getString(R.string.subscription_day_trial), days);

                    dynString = String.format(Locale.US,
                            context.getString(R.string.subscription_starting_date),
                            c.get(Calendar.MONTH) + 1,
                            c.get(Calendar.DATE),
                            c.get(Calendar.YEAR));
                }

                title.setText(monthlyString);

                // Price and currency code come from the store details and are formatted with
                // Locale.US.
                String price = String.format(Locale.US, context.getString(R.string.subscription_price_per_month), s.getPrice(), s.getCurrencyCode(), dynString);
                desc.setText(price);

                // paymentPressed reads this tag as subId, so the card carries its own store id.
                monthly.setTag(s.getId());
                monthly.setVisibility(View.VISIBLE);

            } else if (s.getId().equals(getString(R.string.yearly_id))) {
                // Same as the monthly card but with the yearly trial length and text.
                int days = context.getResources().getInteger(R.integer.svod_yearly_free_trial_length);
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, days);

                TextView title = (TextView) rootView.findViewById(R.id.yearly_title);
                TextView desc = (TextView) rootView.findViewById(R.id.yearly_description);

                String yearlyString = context.getString(R.string.subscription_yearly);

                String dynString = "";
                if (days > 0) {
                    yearlyString += String.format(Locale.US, context.getString(R.string.subscription_day_trial), days);

                    dynString = String.format(Locale.US,
                            context.getString(R.string.subscription_starting_date),
                            c.get(Calendar.MONTH) + 1,
                            c.get(Calendar.DATE),
                            c.get(Calendar.YEAR));
                }

                title.setText(yearlyString);

                String price = String.format(Locale.US, context.getString(R.string.subscription_price_per_year), s.getPrice(), s.getCurrencyCode(), dynString);
                desc.setText(price);

                yearly.setTag(s.getId());
                yearly.setVisibility(View.VISIBLE);
            }
        }

        //add listeners for textviews
        accountName.addTextChangedListener(this);
        // Every keystroke in these fields runs onTextChanged, which saves the text to Preferences
        // and updates the Continue buttons.
        accountEmail.addTextChangedListener(this);
        signInEmail.addTextChangedListener(this);

        //set listeners for click events

        //for step BRANDED START
        subscribe.setOnClickListener(this);
        brandedSignIn.setOnClickListener(this);
        browse.setOnClickListener(this);

        //for step SELECT PLAN
        freeAccount.setOnClickListener(this);
        monthly.setOnClickListener(this);
        yearly.setOnClickListener(this);
        signIn.setOnClickListener(this);
        link.setOnClickListener(this);

        //for step ACCOUNT, SIGNIN
        accountContinue.setOnClickListener(this);
        signInContinue.setOnClickListener(this);

        /*
        ImeOptions onEditorAction
         */
        resendEmail.setOnClickListener(this);
        // Enter or Done in an email field submits through onEditorAction.
        accountEmail.setOnEditorActionListener(this);
        signInEmail.setOnEditorActionListener(this);

        //fill edit texts with the info from preferences
        accountName.setText(Preferences.with(context).getSubscriptionName());
        // Prefills from Preferences, so text typed before the dialog was rebuilt comes back.
        accountEmail.setText(Preferences.with(context).getSubscriptionEmail());
        signInEmail.setText(Preferences.with(context).getSubscriptionEmail());

        //sign in plan appearance in case of user already logged in
        if (Preferences.with(context).isLoggedIn()) {
            // Already logged in: the sign-in card is dimmed and disabled, and its label shows the
            // saved email.
            signIn.setAlpha(0.5f);
            signIn.setEnabled(false);
            signIn.setBackgroundResource(R.drawable.md_transparent);
            ((TextView) signIn.findViewById(R.id.sign_in_plan_label)).setText(String.format(context.getString(R.string.subscription_signed_in_as), Preferences.with(context).getSubscriptionEmail()));
        } else {
            signIn.setAlpha(1.0f);
            signIn.setEnabled(true);
            signIn.setBackgroundResource(R.drawable.border_button);
            ((TextView) signIn.findViewById(R.id.sign_in_plan_label)).setText(context.getString(R.string.subscription_sign_in));
        }

        //header bar close button
        close.setOnClickListener(this);
        back.setOnClickListener(this);

        contactSupport.setOnClickListener(this);

        // The dialog is not cancelable, and the key listener routes the back key to onBackPressed
        // so that back walks through the steps.
        setCancelable(false);
        setOnKeyListener(this);
    }

    /**
     * Always builds a non-fullscreen dialog. setStep runs before show, so animateLayout uses a
     * zero duration for the first layout. Cancelling reports onSubscribeCanceled five seconds
     * later.
     */
    public static SubscribeDialog newInstance(Context context, ArrayList<Subscription> subscriptions, ArrayList<PurchaseData> purchases, Step startStep,  SubscribeDialogSource source,
                                              final SubscribeDialogResultListener subscribeDialogResultListener) {
        SubscribeDialog subscribeDialog = new SubscribeDialog(context, subscriptions, purchases, false);
        subscribeDialog.subscribeDialogResultListener = subscribeDialogResultListener;
        subscribeDialog.source = source;
        subscribeDialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (subscribeDialogResultListener != null) {
                            subscribeDialogResultListener.onSubscribeCanceled();
                        }
                    }
                }, 5000);
            }
        });
        subscribeDialog.setStep(startStep);

        return subscribeDialog;
    }

    /**
     * Starts from the saved step, or PLAN if none, and begins a restore at once. The dialog is
     * returned unshown; purchaseCallback shows it if the restore needs more input.
     */
    public static SubscribeDialog restore(Context context,
                                          ArrayList<Subscription> subscriptions,
                                          ArrayList<PurchaseData> purchases,
                                          SubscribeDialogSource source,
                                          final SubscribeDialogResultListener subscribeDialogResultListener) {
        Step step = Preferences.with(context).getIASGStep();
        SubscribeDialog subscribeDialog = newInstance(context, subscriptions, purchases, step == null ? Step.PLAN : step, source, subscribeDialogResultListener);
        // With the flag false, a 404 moves to the name-and-email form instead of submitting it
        // automatically.
        subscribeDialog.restoringFromPurchase = false; //call with false!!
        subscribeDialog.restorePressed();

        return subscribeDialog;
    }

	public boolean isFullscreen() {
		return isFullscreen;
	}

	/**
	 * Returns the dialog the caller should keep. That is null when the user is logged in, has
	 * chosen to browse, or there is no context. Otherwise it is the existing dialog or a newly
	 * shown one.
	 */
	public static SubscribeDialog onResume(SubscribeDialog currentSubscribeDialog, Context context, ArrayList<Subscription> subscriptions, ArrayList<PurchaseData> purchases, SubscribeDialogSource source, SubscribeDialogResultListener subscribeDialogResultListener) {
		Step startStep = Preferences.with(context).getIASGStep();
		boolean eligibleStep = (Preferences.with(context).isLoggedIn()
				|| startStep == Step.BROWSE);

		SubscribeDialog subscribeDialog = currentSubscribeDialog;
		if (context == null || eligibleStep) {
			subscribeDialog = null;
		} else if (startStep != null && startStep.name().contains("ACTIVATION")) {
			if (subscribeDialog == null) {
				subscribeDialog = SubscribeDialog.newInstance(context, subscriptions, purchases, startStep, source, subscribeDialogResultListener);
				subscribeDialog.show();
			}
			if (subscribeDialog.checkThread != null) {
				subscribeDialog.checkThread.cancel();
			}
			subscribeDialog.checkThread = new CheckThread(context, subscribeDialog.getLoginBody(), Preferences.with(context).getStatusUrl(), subscribeDialog.listener);
			subscribeDialog.checkThread.start();
		} else if (subscribeDialog == null) {
			if (startStep == null) {
				startStep = source == SubscribeDialogSource.VIDEO ? Step.PLAN : Step.BRANDED_START;
			}

			String location = source == SubscribeDialogSource.VIDEO? "video" : "home";
			AnalyticsClient.sendEvent(context, "view", location);

			subscribeDialog = SubscribeDialog.newInstance(context, subscriptions, purchases, startStep, source, subscribeDialogResultListener);
			subscribeDialog.show();
		}

		return subscribeDialog;
	}

	/**
	 * Hides every layout except the plan list and makes them unfocusable, so the view state agrees
	 * with current before the first setStep.
	 */
	private void initViews() {
        //layouts
        brandedStartLayout = rootView.findViewById(R.id.branded_start_layout);
        selectPlanLayout = rootView.findViewById(R.id.select_plan_layout);
        signInLayout = rootView.findViewById(R.id.signin_layout);
        accountLayout = rootView.findViewById(R.id.account_layout);
        successLayout = rootView.findViewById(R.id.success_layout);
        waitingLayout = rootView.findViewById(R.id.waiting_layout);

        brandedStartLayout.setVisibility(View.GONE);
        brandedStartLayout.setFocusable(false);
        accountLayout.setVisibility(View.GONE);
        accountLayout.setFocusable(false);
        signInLayout.setVisibility(View.GONE);
        signInLayout.setFocusable(false);
        successLayout.setVisibility(View.GONE);
        successLayout.setFocusable(false);
        waitingLayout.setVisibility(View.GONE);
        waitingLayout.setFocusable(false);

        subscribe = rootView.findViewById(R.id.branded_start_subscribe);
        brandedSignIn = rootView.findViewById(R.id.branded_start_sign_in);
        browse = rootView.findViewById(R.id.branded_start_browse);
        freeAccount = rootView.findViewById(R.id.free_account_plan);
        monthly = rootView.findViewById(R.id.monthly_plan);
        yearly = rootView.findViewById(R.id.yearly_plan);
        signIn = rootView.findViewById(R.id.sign_in_plan);
        link = rootView.findViewById(R.id.link_plan);

        //lines
        accountLine = rootView.findViewById(R.id.account_email_line);
        sigInLine = rootView.findViewById(R.id.signin_email_line);

        //other in layout
        close = rootView.findViewById(R.id.subscribe_close);
        back = rootView.findViewById(R.id.subscribe_back);
        accountContinue = (TextView) rootView.findViewById(R.id.account_continue);
        signInContinue = (TextView) rootView.findViewById(R.id.signin_continue);
        resendEmail = (TextView) rootView.findViewById(R.id.resend_email);
        emailSent = (TextView) rootView.findViewById(R.id.email_sent);

        brandedStartTitle = (TextView) rootView.findViewById(R.id.branded_start_title);
        brandedStartMessage = (TextView) rootView.findViewById(R.id.branded_start_message);

        subscribeTitle = (TextView) rootView.findViewById(R.id.subscribe_title);
        subscribeMessage = (TextView) rootView.findViewById(R.id.subscribe_message);

        sendSpinner = (CircularProgressView) rootView.findViewById(R.id.send_spinner);

        contactSupport = rootView.findViewById(R.id.contact_support);

        successMessage = (TextView) rootView.findViewById(R.id.success_message);
        //views in account layout
        accountName = (EditText) rootView.findViewById(R.id.account_name);
        accountEmail = (EditText) rootView.findViewById(R.id.account_email);
        accountInvalid = (TextView) rootView.findViewById(R.id.account_invalid);
        //views in sign in
        signInEmail = (EditText) rootView.findViewById(R.id.signin_email);
        signInInvalid = (TextView) rootView.findViewById(R.id.signin_invalid);
    }

    @Override
    public void show() {
        // Shows nothing while offline, except on BRANDED_START, which needs no network. A plan
        // list with no store plans and no free tier shows the support alert instead.
        if (step != Step.BRANDED_START && !NetworkHelper.isNetworkAvailable(dialog.getContext())) {
            ToastHelper.showToast(getContext(), R.string.no_internet_connection);
        } else if (!Preferences.with(getContext()).isAVODEnabled() && subscriptions.isEmpty() && step == Step.PLAN) {
            supportDialog(R.string.subscription_google_play_unavailable);
        } else {
            super.show();
            Log.e("SubscribeDialog", "Base URL: " + Preferences.with(dialog.getContext()).getBaseUrl());
        }
    }

    @Override
    public void dismiss() {
        // Runs the superclass close first, then clears any spinner so that no loading dialog
        // outlives this one.
        super.dismiss();

        dismissLoadingDialog();

        // Reads the saved step, which setStep has just updated. BROWSE, for example, reaches the
        // host through onFinished.
        Step startStep = Preferences.with(getContext()).getIASGStep();
        if (subscribeDialogResultListener != null) {
            subscribeDialogResultListener.onFinished(startStep);
        }

        // On the very first close, the install event is sent and the default settings are written
        // once.
        if (Preferences.with(dialog.getContext()).isFirstTime()) {
            //Track installs
            AnalyticsClient.sendEvent(dialog.getContext(), "install", "");

            Preferences.with(dialog.getContext()).setRanFirstTime();

            //Set default settings
            Preferences.with(dialog.getContext()).setSyncOverWifiOnly(true);
            Preferences.with(dialog.getContext()).setReceiveNotifications(false);
            Preferences.with(dialog.getContext()).setContinuousPlayback(dialog.getContext().getResources().getBoolean(R.bool.svod_continuous_playback_enabled));
        }
    }

    //auxiliary methods

    private void nextStep() {
        // Moves an entry step to its waiting step, or a waiting step to SUCCESS. AVOD_ACCOUNT goes
        // to PLAN_SIGN_IN_ACTIVATION, so back from there returns to PLAN_SIGN_IN. BRANDED_START,
        // PLAN, SUCCESS and BROWSE do nothing.
        switch (step) {
            case SIGN_IN:
                setStep(Step.SIGN_IN_ACTIVATION);
                break;
            case PLAN_SIGN_IN:
                setStep(Step.PLAN_SIGN_IN_ACTIVATION);
                break;
            case MONTHLY:
                setStep(Step.MONTHLY_ACTIVATION);
                break;
            case YEARLY:
                setStep(Step.YEARLY_ACTIVATION);
                break;
            case AVOD_ACCOUNT:
                setStep(Step.PLAN_SIGN_IN_ACTIVATION);
                break;
            case REGISTER_PURCHASE:
            case RESTORE:
            case YEARLY_ACTIVATION:
            case MONTHLY_ACTIVATION:
            case SIGN_IN_ACTIVATION:
            case PLAN_SIGN_IN_ACTIVATION:
                setStep(Step.SUCCESS);
                break;
            default:
        }
    }

    /**
     * String helpers resolve through the dialog's context, which the callbacks use after
     * construction.
     */
    private String getString(int resId, Object... args) {
        return dialog.getContext().getString(resId, args);
    }

    private String getString(int resId) {
        return dialog.getContext().getString(resId);
    }

    private Context getContext() {
        return dialog.getContext();
    }

    /**
     * The step is stored first because updateContinueButtons and updateEmailField, called below,
     * read this.step.
     */
    private void setStep(Step step) {
        this.step = step;

        View next;
        // Visibility depends on the saved step as it stood before this call; that value is
        // rewritten further down.
        close.setVisibility(Preferences.with(dialog.getContext()).getIASGStep() == null ? View.GONE : View.VISIBLE);

        switch (step) {
            case AVOD_ACCOUNT:
                //set next
                ((TextView)accountLayout.findViewById(R.id.account_title)).setText(R.string.avod_account_title);
                ((TextView)accountLayout.findViewById(R.id.account_message)).setText(R.string.avod_account_message);
                ((TextView)accountLayout.findViewById(R.id.account_layout_footer)).setText(R.string.avod_account_footer);
                next = accountLayout;
                break;
            // With no trial on either plan, the subscribe button loses its trial wording.
            case BRANDED_START: //starting point
                back.setVisibility(View.GONE);
                //set text for subscribe button
                int monthly = getContext().getResources().getInteger(R.integer.svod_monthly_free_trial_length);
                int yearly = getContext().getResources().getInteger(R.integer.svod_yearly_free_trial_length);
                if (monthly <= 0 && yearly <= 0) {
                    ((TextView) brandedStartLayout.findViewById(R.id.bsg_subscribe_title)).setText(R.string.subscription_subscribe);
                }


                boolean isAVOD = Preferences.with(getContext()).isAVODEnabled();
                // With the free tier on, the start screen offers a free account instead of a paid
                // plan.
                if (isAVOD) {
                    String svod = getString(R.string.svod_title);
                    (((TextView)brandedStartLayout.findViewById(R.id.branded_start_title))).setText(getString(R.string.avod_title, svod));
                    (((TextView)brandedStartLayout.findViewById(R.id.branded_start_message))).setText(getString(R.string.avod_description, svod));
                    (((TextView)brandedStartLayout.findViewById(R.id.bsg_subscribe_title))).setText(R.string.avod_create_free_account);
                    (((TextView)brandedStartLayout.findViewById(R.id.bsg_subscribe_description))).setText(getString(R.string.avod_watch_for_free_with_limited_ads, svod));
                }
                next = brandedStartLayout;
                break;
            case SUCCESS:
                back.setVisibility(View.GONE);
                next = successLayout;
                //set proper message
                if (Preferences.with(getContext()).isAVODEnabled()) {
                    successMessage.setText(R.string.avod_success_message);
                } else {
                    int message;
                    if (returningUser) {
                        //user is signign in again
                        message = R.string.subscription_ready_to_watch;
                    } else if (purchases.isEmpty()) {
                        message = R.string.subscription_subscribed_and_ready_to_watch;
                    } else {
                        message = R.string.subscription_ready_to_watch_and_manage;
                    }

                    successMessage.setText(message);
                }
                break;
            // Entering sign-in marks the user as returning. The field is refilled and the Continue
            // state is refreshed for the new step.
            case SIGN_IN:
            case PLAN_SIGN_IN:
                returningUser = true;
                AnalyticsClient.sendEvent(getContext(), "view", "login");
                signInEmail.setText(Preferences.with(getContext()).getSubscriptionEmail());
                updateContinueButtons();
                if (Preferences.with(getContext()).isAVODEnabled()) {
                    ((TextView)signInLayout.findViewById(R.id.signin_layout_title)).setText(getString(R.string.avod_sign_in_title, getString(R.string.svod_title)));
                    ((TextView)signInLayout.findViewById(R.id.signin_layout_message)).setText(R.string.subscription_item_3_description);
                }
                next = signInLayout;
                break;
            // MONTHLY and YEARLY log checkout, then deliberately fall through to REGISTER_PURCHASE
            // and share its name-and-email form.
            case MONTHLY:
            case YEARLY:
                if (!"".equals(getContext().getResources().getString(R.string.facebook_app_id))) {
                    AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                    logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT);
                }

                AnalyticsClient.sendEvent(getContext(), "view", "checkout");
            case REGISTER_PURCHASE:
                //technically, like "MONTHLY", but particular for case where the purchase was done and the login wasn't
                accountName.setText(Preferences.with(getContext()).getSubscriptionName());
                accountEmail.setText(Preferences.with(getContext()).getSubscriptionEmail());
                updateContinueButtons();
                next = accountLayout;
                break;
            case YEARLY_ACTIVATION:
            case MONTHLY_ACTIVATION:
            case SIGN_IN_ACTIVATION:
            case PLAN_SIGN_IN_ACTIVATION:
                // The waiting screen starts with the resend button visible and both the spinner
                // and "email sent" hidden. sendEmail and emailCallback depend on these alphas.
                close.setVisibility(View.GONE);
                //set next
                ViewCompat.setAlpha(emailSent, 0.0f);
                ViewCompat.setAlpha(resendEmail, 1.0f);
                ViewCompat.setAlpha(sendSpinner, 0.0f);

                String email = Preferences.with(getContext()).getSubscriptionEmail();
                // Long emails are shortened to 21 characters: a 30-character email keeps its first
                // 9 and last 9 characters with "..." between them.
                if (email.length() > 21) {
                    email = email.substring(0, 9) + "..." + email.substring(email.length() - 9, email.length());
                }
                String template = getContext().getResources().getString(R.string.subscription_waiting_email);
                ((TextView) waitingLayout.findViewById(R.id.waiting_email)).setText(String.format(template, email));
                next = waitingLayout;
                break;
            case BROWSE:
                // Keeping current means animateLayout does nothing. BROWSE is saved before dismiss
                // so that onFinished reports it.
                next = current; //(no animate)
                Preferences.with(getContext()).setIASGStep(Step.BROWSE);
                dismiss();
                break;
            case PLAN:
            default:
                // With the free tier on, the paid cards and the restore link are hidden, and only
                // the free-account card shows.
                if (Preferences.with(getContext()).isAVODEnabled()) {
                    ((TextView)selectPlanLayout.findViewById(R.id.subscribe_title)).setText(R.string.avod_create_an_account);
                    ((TextView)selectPlanLayout.findViewById(R.id.subscribe_message)).setText(getContext().getString(R.string.avod_subscribe_message));
                    ((TextView)selectPlanLayout.findViewById(R.id.free_account_description)).setText(getContext().getString(R.string.avod_no_credit_card));
                    selectPlanLayout.findViewById(R.id.link_plan).setVisibility(View.GONE);
                    selectPlanLayout.findViewById(R.id.free_account_plan).setVisibility(View.VISIBLE);
                    selectPlanLayout.findViewById(R.id.monthly_plan).setVisibility(View.GONE);
                    selectPlanLayout.findViewById(R.id.yearly_plan).setVisibility(View.GONE);
                }
                next = selectPlanLayout;
                break;

        }

        // Mark current step during initial setup to make sure user can resume from the current state
        if (step.name().contains("ACTIVATION")) {
            // Only waiting steps are saved as they are, so onResume can resume the check. Other
            // steps save BROWSE if browsing was ever allowed, or clear the saved step.
            Preferences.with(getContext()).setIASGStep(this.step);
        } else {
            if (step == Step.BROWSE) {
                Preferences.with(getContext()).setIASGStep(step);
                Preferences.with(getContext()).setBrowsingEnabled(true);
            } else {
                if (Preferences.with(getContext()).isBrowsingEnabled()) {
                    Preferences.with(getContext()).setIASGStep(Step.BROWSE);
                } else {
                    Preferences.with(getContext()).setIASGStep(null);
                }
            }
            // Leaving any waiting step stops its check so that a late success cannot jump the
            // dialog to SUCCESS.
            if (checkThread != null) {
                checkThread.cancel();
            }
        }

        //animate to next layout
        animateLayout(next);
    }

    // CLICK HANDLERS

    @Override
    public void onClick(View v) {
        // Blocks rapid repeat taps on the same view before any branch runs.
        BaseActivity.disableMultipleClicks(v);

        int id = v.getId();
        // Both plan cards go to paymentPressed, which tells them apart by view identity.
        if (id == monthly.getId() || id == yearly.getId()) {
            //monthly
            paymentPressed(v);
        } else if (id == freeAccount.getId()) {
            setStep(Step.AVOD_ACCOUNT);
        } else if (id == link.getId()) {
            //restore button pressed
            restoringFromPurchase = false;
            restorePressed();
        } else if (id == signIn.getId()) {
            setStep(Step.PLAN_SIGN_IN);
        } else if (id == accountContinue.getId() || id == signInContinue.getId()) {
            // Reads the email field that belongs to the button tapped. An invalid email only turns
            // the field red.
            String emailStr = (id == accountContinue.getId()) ? accountEmail.getText().toString() : signInEmail.getText().toString();
            if (isEmailValid(emailStr)) {
                // One fixed address switches the API base URL instead of signing in. RestClient is
                // rebuilt, and the host is told to sign out.
                if (emailStr.equals("live@streaming.example")) {
                    Preferences.with(v.getContext()).setBaseUrl("https://api.streaming.example");
                    RestClient.init(v.getContext());
                    if (subscribeDialogResultListener!=null) {
                        subscribeDialogResultListener.onSignOut();
                    }
                } else if (emailStr.matches("qa([0-9]+)@streaming.example")) {
                    String qaNum = emailStr.replaceAll("qa([0-9]+)@streaming.example", "$1");
                    try {
                        int qaNumInt = Integer.parseInt(qaNum);
                        Preferences.with(v.getContext()).setBaseUrl(String.format(Locale.US, "https://api.qa%d.streaming.example", qaNumInt));
                        RestClient.init(v.getContext());
                        if (subscribeDialogResultListener!=null) {
                            subscribeDialogResultListener.onSignOut();
                        }
                    } catch (Exception e) {
                        //ignore
                    }
                } else {
                    // Registering a purchase that already exists posts it directly and skips the
                    // email check. Every other case checks the email first.
                    showLoadingDialog();
                    if (step == Step.REGISTER_PURCHASE && !purchases.isEmpty()) {
                        paymentSuccessful(purchases.get(0));
                    } else {
                        RestClient.getApiService().checkBrandedEmail(emailStr, productUrl, brandedCallback);
                    }
                }
            }
        } else if (id == resendEmail.getId()) {
            //resend email
            sendEmail();
        } else if (id == R.id.subscribe_close) {
            //close button
            dismiss();
        } else if (id == R.id.subscribe_back) {
            //back button
            onBackPressed();
        } else if (id == contactSupport.getId()) {
            //contact support
            SupportEmailHelper.openFeedbackEmailIntent(getContext());
        } else if (id == subscribe.getId()) {
            // Start screen subscribe: the free tier goes to the account form, and paid plans need
            // at least one store subscription.
            AnalyticsClient.sendEvent(getContext(), "welcomesignup", "home");
            if (Preferences.with(getContext()).isAVODEnabled()) {
                setStep(Step.AVOD_ACCOUNT);
            } else if (!subscriptions.isEmpty()) {
                setStep(Step.PLAN);
            } else {
                supportDialog(R.string.subscription_google_play_unavailable);
            }
        } else if (id == brandedSignIn.getId()) {
            AnalyticsClient.sendEvent(getContext(), "welcomesignin", "home");
            setStep(Step.SIGN_IN);
        } else if (id == browse.getId()) {
            AnalyticsClient.sendEvent(getContext(), "welcomebrowse", "home");
            // BROWSE saves itself and closes the dialog, then the host is told.
            setStep(Step.BROWSE);
            if (subscribeDialogResultListener != null) {
                subscribeDialogResultListener.onBrowseSelected();
            }
        }
    }

    /**
     * Builds a free-plan account request from the trimmed name and email. Both are passed through
     * JSONObject.quote, so quotes inside them stay valid JSON.
     */
    private void createFreeAccount() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        TypedInput body = null;
        try {
            String nameBlock = "\"name\": %s, \"email\": %s, ";
            nameBlock = String.format(nameBlock,
                    JSONObject.quote(accountName.getText().toString().trim()),
                    JSONObject.quote(accountEmail.getText().toString().trim()));
            long product_id = BrandedManager.getBrandedProductId(getContext());

            String jsonString = "{ %s \"product\": \"https://api.streaming.example/products/%d\", \"plan\": \"free\"}";
            // The %s takes the name block with its trailing comma, and %d takes the product id. An
            // id of 12, for example, ends the product path in /products/12.
            jsonString = String.format(Locale.US, jsonString, nameBlock, product_id);

            body = new TypedByteArray("application/json", jsonString.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If encoding threw, body stays null and no request is sent.
        if (body != null) {
            RestClient.getApiService().postPurchase(body, purchaseCallback);
        }
    }

    private void paymentPressed(View v) {
        // The tag was set in the constructor, so a card without a store subscription has a null
        // tag.
        subId = (String) v.getTag();

        // A guest fills in the account form first. A logged-in user's saved email is checked
        // directly, and brandedCallback then routes by the current step.
        if (!Preferences.with(v.getContext()).isLoggedIn()) {
            setStep(v == monthly ? Step.MONTHLY : Step.YEARLY);
        } else {
            String email = Preferences.with(v.getContext()).getUserEmail();
            RestClient.getApiService().checkBrandedEmail(email, productUrl, brandedCallback);
        }
        String location = source == SubscribeDialogSource.VIDEO? "video" : "home";
        // Logs the tap with the plan id whichever branch ran.
        AnalyticsClient.sendEvent(getContext(), "subscribetapped", location, -1, subId);
    }

    // ACCOUNT STEP SETTINGS

    private boolean isEmailValid(String emailStr) {
        // check email field and make it red in case it's invalid
        String EMAIL_PATTERN = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]+";
        boolean result = Pattern.matches(EMAIL_PATTERN, emailStr);

        // The field is recoloured as a side effect, so each validity check also updates what the
        // user sees.
        updateEmailField(result);

        return result;
    }

    /**
     * Enables Continue only when its fields are non-empty: the email for sign-in, or both name and
     * email for the account form. Format is checked only on tap.
     */
    private void updateContinueButtons() {
        int colorGrey = ContextCompat.getColor(getContext(), R.color.light_grey);
        int colorRed = ContextCompat.getColor(getContext(), R.color.action_bar_color);

        if (step == Step.SIGN_IN || step == Step.PLAN_SIGN_IN) {
            int color = signInEmail.getText().length() > 0 ? colorRed : colorGrey;
            signInContinue.setTextColor(color);
            signInContinue.setEnabled(signInEmail.getText().length() > 0);
        } else {
            boolean enabled = accountName.getText().length() > 0;
            enabled &= accountEmail.getText().length() > 0;
            int color = enabled ? colorRed : colorGrey;
            accountContinue.setTextColor(color);
            accountContinue.setEnabled(enabled);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing clears the red error state at once, before the next validity check.
        updateEmailField(true); //when the user is typing: RED -> GREY
        updateContinueButtons();

        // Saves the text per step. getLoginBody reads the email from Preferences, not from the
        // field, so this save is what the login request sends.
        if (step == Step.SIGN_IN || step == Step.PLAN_SIGN_IN) {
            Preferences.with(getContext()).setSubscriptionEmail(signInEmail.getText().toString());

        } else if (step == Step.AVOD_ACCOUNT || step == Step.MONTHLY || step == Step.YEARLY || step == Step.REGISTER_PURCHASE) {
            Preferences.with(getContext()).setSubscriptionName(accountName.getText().toString());
            Preferences.with(getContext()).setSubscriptionEmail(accountEmail.getText().toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        //nothing
    }

    /**
     * Picks the sign-in or account views by step, so it must run after step is set.
     */
    private void updateEmailField(boolean valid) {
        boolean signFlow = step == Step.SIGN_IN || step == Step.PLAN_SIGN_IN;
        View line = signFlow ? sigInLine : accountLine;
        View invalid = signFlow ? signInInvalid : accountInvalid;

        int color = valid ? R.color.warm_grey : R.color.scarlet;
        line.setBackgroundColor(ContextCompat.getColor(getContext(), color));
        invalid.setVisibility(valid ? View.INVISIBLE : View.VISIBLE);
    }

    // ON EDITOR ACTIONS

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Enter, or the IME Done action, taps the Continue button for the current step. Returning
        // false lets the default editor handling go on.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            //done was pressed
            if (step == Step.SIGN_IN || step == Step.PLAN_SIGN_IN) {
                signInContinue.performClick();
            } else {
                accountContinue.performClick();
            }
        }

        return false;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean handled = false;
        // Acts only on an uncancelled key release, so one press moves back exactly one step.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            onBackPressed();

            handled = true;
        }

        return handled;
    }

    /**
     * Waiting steps return to their entry step. The plan and free-account screens return to the
     * start or the plan list depending on browsing and the free tier. BRANDED_START and SUCCESS
     * close the dialog.
     */
    private void onBackPressed() {
        switch (step) {
            case PLAN_SIGN_IN:
            case MONTHLY:
            case YEARLY:
                if (Preferences.with(getContext()).isAVODEnabled() && !Preferences.with(getContext()).isBrowsingEnabled()) {
                    setStep(Step.BRANDED_START);
                } else {
                    setStep(Step.PLAN);
                }
                break;
            case AVOD_ACCOUNT:
                if (Preferences.with(getContext()).isBrowsingEnabled()) {
                    setStep(Step.PLAN);
                } else {
                    setStep(Step.BRANDED_START);
                }
                break;
            case YEARLY_ACTIVATION:
                setStep(Step.YEARLY);
                break;
            case MONTHLY_ACTIVATION:
                setStep(Step.MONTHLY);
                break;
            case SIGN_IN_ACTIVATION:
                setStep(Step.SIGN_IN);
                break;
            case PLAN_SIGN_IN_ACTIVATION:
                setStep(Step.PLAN_SIGN_IN);
                break;
            case BRANDED_START:
            case SUCCESS:
                dismiss();
                break;
            default:
                // Covers PLAN, SIGN_IN, REGISTER_PURCHASE, RESTORE and BROWSE: close if browsing
                // is allowed, otherwise go to the start screen.
                if (Preferences.with(getContext()).isBrowsingEnabled()) {
                    dismiss();
                } else {
                    setStep(Step.BRANDED_START);
                }
                break;
        }
    }

    // ANIMATE

    private void animateLayout(View next) {
        // Does nothing when the layout does not change. The fade takes 400 ms only when the dialog
        // is visible: the old layout fades over 400 ms and the new one starts at 200 ms.
        if (next != current) {
            int duration = 0;
            if (isShowing()) {
                duration = 400;
            }

            current.setFocusable(false);
            next.setFocusable(true);

            next.setAlpha(0.0f);
            next.setVisibility(View.VISIBLE);

            ViewCompat.animate(current).alpha(0.0f).setDuration(duration).setListener(null);
            ViewCompat.animate(next).alpha(1.0f).setDuration(duration).setStartDelay(duration / 2).setListener(null);

            // The old layout is set GONE straight away and current moves to the new one, so the
            // next call fades from it.
            current.setVisibility(View.GONE);
            current = next;
        }
    }

    private void showLoadingDialog() {
        if (loadingDialog == null) {
            // Reuses the open spinner, so repeated calls never stack loading dialogs.
            loadingDialog = LoadingDialog.show(getContext(), isFullscreen);
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // Cleared even when nothing was open, so showLoadingDialog can open a new one next time.
        loadingDialog = null;
    }


    @Override
    public void paymentSuccessful(PurchaseData purchaseData) {
        // Keeps only the first purchase. restorePressed and REGISTER_PURCHASE both use
        // purchases.get(0).
        if (purchases.isEmpty()) {
            purchases.add(purchaseData);
        }
        // If no subscription matches subId, the logged purchase uses USD and a price of 0.
        String currencyCode = "USD";
        double price = 0.0;
        for (Subscription s : subscriptions) {
            if (s.getId().equals(subId)) {
                currencyCode = s.getCurrencyCode();
                price = Double.parseDouble(s.getPrice().replaceAll(".*([0-9,.]+).*", "$1").replace(",", "."));
            }
        }
        if (!"".equals(getContext().getResources().getString(R.string.facebook_app_id))) {
            AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
            logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currencyCode));
        }

        // A non-restore body, so it includes the name and email from the account form.
        TypedInput body = getPurchaseBody(purchaseData, false);
        RestClient.getApiService().postPurchase(body, purchaseCallback);
    }

    @Override
    public void paymentCanceled() {
        // Cancelling the store flow only removes the spinner and leaves the current layout as it
        // is.
        dismissLoadingDialog();
    }

    @Override
    public void paymentFailed() {
        dismissLoadingDialog();
        supportDialog(R.string.please_try_again);
    }

    // CHECK LOGIN

    private TypedInput getLoginBody() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        TypedInput body = null;
        try {
            // Takes the email from Preferences plus the client id and secret from resources. If
            // encoding fails, null is returned.
            String config = "{\"user\": {\"email\": \"" + Preferences.with(getContext()).getSubscriptionEmail() + "\"}, " +
                    "\"client_id\": \"" + getContext().getString(R.string.client_id) + "\", " +
                    "\"client_secret\": \"" + getContext().getString(R.string.client_secret) + "\"}";
            body = new TypedByteArray("application/json", config.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return body;
    }

    // CREATE NEW ACCOUNT

    private TypedInput getPurchaseBody(PurchaseData purchaseData, boolean isRestore) {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        TypedInput body = null;
        try {
            // A restore sends no name or email, only the product and billing fields.
            String nameBlock = "\"name\": %s, \"email\": %s, ";
            nameBlock = isRestore ? "" : String.format(nameBlock,
                    JSONObject.quote(accountName.getText().toString().trim()),
                    JSONObject.quote(accountEmail.getText().toString().trim()));
            long product_id = BrandedManager.getBrandedProductId(getContext());

            // Billing carries the package name, product id and purchase token from the store
            // purchase. The template is logged before it is filled in.
            String jsonString = "{\"product\": \"https://api.streaming.example/products/%d\", %s " +
                    " \"billing\": { \"package_name\": \"%s\", \"subscription_id\": \"%s\", " +
                    "\"token\": \"%s\"} }";
            LoggerHelper.debugLog(this, jsonString);
            jsonString = String.format(Locale.US, jsonString, product_id, nameBlock,
                    purchaseData.packageName,
                    purchaseData.productId,
                    purchaseData.purchaseToken);

            body = new TypedByteArray("application/json", jsonString.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return body;
    }

    // SEND EMAIL

    private void sendEmail() {
        // Acts only when the resend button is fully visible. A tap during its fade, at alpha 0.5
        // for example, is ignored.
        if (ViewCompat.getAlpha(resendEmail) < 1) {
            return; //not available yet
        }

        sendSpinner.resetAnimation();
        ViewCompat.setAlpha(resendEmail, 0.0f);
        ViewCompat.setAlpha(sendSpinner, 1.0f);

        // Marks when the spinner appeared, for the two-second minimum in emailCallback.
        spinnerStartedAt = System.currentTimeMillis();
        RestClient.getApiService().getLogin(getLoginBody(), emailCallback);
    }

    //CHECK RESTORE

    private void restorePressed() {
        try {
            // Without store plans the restore cannot run, and without a purchase there is nothing
            // to restore.
            if (subscriptions.isEmpty()) {
                supportDialog(R.string.subscription_google_play_unavailable);
            } else if (purchases.isEmpty()) {
                ToastHelper.showToast(getContext(), R.string.subscription_not_found);
            } else {
                showLoadingDialog();
                // The step is set directly, not through setStep, so the layout stays the same and
                // the saved step is not changed.
                step = Step.RESTORE;
                TypedInput body = getPurchaseBody(purchases.get(0), true);
                RestClient.getApiService().restore(body, purchaseCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a separate alert with a contact-support button, so it works even when this dialog is
     * not showing, as in show().
     */
    private void supportDialog(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getContext(), R.style.DarkDialog)
                .setMessage(message)
                .setPositiveButton(R.string.subscription_contact_support, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SupportEmailHelper.openFeedbackEmailIntent(getContext());
                    }
                });

        builder.setCancelable(true)
                .setNegativeButton(R.string.dialog_cancel, null);

        builder.show();
    }

    /**
     * Steps whose names contain "ACTIVATION" are found by that text in setStep, emailCallback and
     * onResume, so renaming them changes which steps are saved and resumed.
     */
    public enum Step {
        BRANDED_START,
        RESTORE,
        REGISTER_PURCHASE,
        SIGN_IN,
        PLAN,
        MONTHLY,
        YEARLY,
        PLAN_SIGN_IN,
        SUCCESS,
        MONTHLY_ACTIVATION,
        YEARLY_ACTIVATION,
        SIGN_IN_ACTIVATION,
        PLAN_SIGN_IN_ACTIVATION,
        BROWSE,
        AVOD_ACCOUNT
    }
}
