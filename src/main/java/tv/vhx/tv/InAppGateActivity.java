/*
 * Gates access to the app's content on a TV by running a chain of guided steps: choose a free
 * account or a plan, enter a name and email, sign in, or restore an earlier store purchase. The
 * fragments reach back into the activity through getActivity() casts and share state through
 * static fields (step, subscriptions, lName, lEmail, productUrl) and activity fields (subId,
 * purchases). An email check through brandedCallback decides whether to request a login email,
 * create a free account, start a purchase through SubscriptionHandler, or offer a restore.
 * Purchases and restores are posted to the API and handled in purchaseCallback. A login email that
 * is still pending is polled by a CheckThread. Every successful path ends in dismiss(), which
 * returns RESULT_OK with a "logged" flag to the caller.
 */
package tv.vhx.tv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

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
import tv.vhx.browse.HomeActivity;
import tv.vhx.dialog.SubscribeDialog;
import tv.vhx.inapp.PaymentListener;
import tv.vhx.inapp.PurchaseData;
import tv.vhx.inapp.Subscription;
import tv.vhx.inapp.SubscriptionHandler;
import tv.vhx.util.LoggerHelper;
import tv.vhx.util.ToastHelper;

/**
 * Hosts the guided-step fragments in two containers: the R.id.tv_ias_id frame added in onCreate,
 * and android.R.id.content for steps that cover the whole screen. It also receives results from
 * the store purchase flow through PaymentListener.
 */
public class InAppGateActivity extends LeanbackActivity implements PaymentListener {
    /**
     * Ids for the guided actions. The click and edit handlers compare action.getId() against these
     * values, so the values must stay distinct across the steps that share a handler.
     */
    private static final int FREE_ACCOUNT = 1;

    private static final int MONTHLY_BUTTON = 2;
    private static final int YEARLY_BUTTON = 3;
    private static final int SIGN_IN_BUTTON = 4;

    private static final int PURCHASE_EMAIL = 5;

    private static final int FORCE_BUY = 6;
    private static final int NO_SUBSCRIPTION = 7;

    private static final int RESTORE_BUTTON = 8;
    private static final int RESEND_BUTTON = 9;
    private static final int FORCE_SEND = 16;

    /**
     * Shared by every instance because it is static. purchaseCallback reads it to map a 402 to the
     * expired message, brandedCallback reads it to refuse sign-up from sign-in steps, and listener
     * reads it to choose the analytics event. In this class it is only assigned RESTORE, in
     * restorePressed.
     */
    private static SubscribeDialog.Step step;
    /**
     * FirstStepFragment builds its plan buttons from this list. restorePressed treats an empty
     * list as an unavailable store, and FirstStepFragment also guards against null.
     */
    public static ArrayList<Subscription> subscriptions = new ArrayList<>();
    /**
     * Set by FirstStepFragment before SecondStepFragment opens: null for the free account,
     * otherwise monthlyId or yearlyId. brandedCallback passes it to buy().
     */
    private String subId;
    /**
     * Fallback name, used by the body builders when the stored subscription name is blank after
     * trimming.
     */
    private static String lName;
    /**
     * Fallback email, used the same way as lName when the stored subscription email trims to
     * empty.
     */
    private static String lEmail;
    /**
     * Filled once in onCreate when still null, then sent with every checkBrandedEmail request.
     */
    private static String productUrl;

    /**
     * Set to this in onCreate. Used for analytics, for the client id and secret in getLoginBody,
     * and by listener to pick the device label.
     */
    private Context context;
    private SubscriptionHandler subscriptionHandler;
    /**
     * At most one poll is kept: a new CheckThread is created only after any previous one has been
     * cancelled.
     */
    private CheckThread checkThread;
    /**
     * The loading overlay, inflated at the end of onCreate. hideLoading and startLoading
     * dereference it, so neither can run before onCreate reaches that point.
     */
    private View spinner;
    /**
     * Written into the "logged" extra of the result by dismiss().
     */
    private boolean gotLogged;
    /**
     * Current store purchases, refreshed through getPurchases before each purchase decision.
     * brandedCallback uses its emptiness to choose between starting a new purchase and offering a
     * restore.
     */
    private ArrayList<PurchaseData> purchases = new ArrayList<>();
    private boolean restoringFromPurchase;


    /**
     * JSON fragment that ends in a comma and space, so it can be spliced in front of the keys that
     * follow. It becomes an empty string for restores, which drops the name and email from the
     * body.
     */
    private final String userJson = "\"name\": \"%s\", \"email\": \"%s\", ";
    /**
     * Purchase body template: the %d takes the product id, the first %s takes the userJson
     * fragment, and the billing object takes the package name, the purchased product id as
     * subscription_id, and the purchase token.
     */
    private final String customersJson = "{\"product\": \"https://api.vhx.tv/products/%d\", %s  \"billing\": { \"package_name\": \"%s\", \"subscription_id\": \"%s\", \"token\": \"%s\"} }";

    /**
     * Handles the checkBrandedEmail answer. A nonzero count means the email already has an
     * account, so a login email is requested. Zero means a new account: a free account, a new
     * purchase or a restore is chosen as shown below.
     */
    private final retrofit.Callback<BrandedLogin> brandedCallback = new retrofit.Callback<BrandedLogin>() {
        @Override
        public void success(BrandedLogin brandedLogin, Response response) {
            hideLoading();
            // Existing account: emailCallback receives the login request's outcome, including the
            // 405 that starts the inbox wait.
            if (brandedLogin.count != 0) {
                RestClient.getApiService().getLogin(getLoginBody(), emailCallback);
            }
            else {
                // Sign-in steps must not create accounts, so an unknown email there only shows the
                // not-subscribed toast.
                if (step == SubscribeDialog.Step.SIGN_IN || step == SubscribeDialog.Step.PLAN_SIGN_IN) {
                    ToastHelper.showToast(InAppGateActivity.this, R.string.subscription_not_subscribed);
                    return;
                }
                // AVOD mode creates the free account directly. Otherwise, with no purchases found,
                // the purchase flow starts for the chosen plan; with purchases found, the user is
                // offered a restore rather than a second purchase.
                if (Preferences.with(InAppGateActivity.this).isAVODEnabled())
                    RestClient.getApiService().postPurchase(getFreeAccountBody(), purchaseCallback);
                else if (purchases.isEmpty())
                    buy(subId, Preferences.with(InAppGateActivity.this).getSubscriptionEmail(), InAppGateActivity.this);
                else {
                    String message = getString(R.string.tv_you_already_have_a_subscription, getString(R.string.svod_title));
                    AlertDialog.Builder builder = new AlertDialog.Builder(InAppGateActivity.this, R.style.DarkDialog)
                            .setTitle(R.string.subscription_existing_found)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.subscription_restore, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    restoringFromPurchase = true;
                                    restorePressed();
                                }
                            });
                    // This later setCancelable(true) replaces the earlier false, so back can close
                    // the dialog. The Cancel button has a null listener and only closes it.
                    builder.setCancelable(true)
                            .setNegativeButton(R.string.dialog_cancel, null);
                    builder.show();
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            hideLoading();
            ToastHelper.debugToast(InAppGateActivity.this, error.getMessage());
            error.printStackTrace();
            // A null response means no HTTP answer arrived at all. isNetworkAvailable then picks
            // between the no-connection and the server-unreachable message; any HTTP error status
            // gets the support dialog instead.
            if (error.getResponse()==null)
                ToastHelper.showToast(InAppGateActivity.this, isNetworkAvailable() ? R.string.could_not_reach_server : R.string.no_internet_connection);
            else
                supportDialog(R.string.tv_please_try_again);
        }
    };

    /**
     * Root step. Offers either the free account or the available plans, and always ends with the
     * sign-in action.
     */
    public static class FirstStepFragment extends GuidedStepFragment {

        /**
         * Filled while the plan actions are built and read on click. A plan missing from
         * subscriptions leaves its id null.
         */
        private String yearlyId;
        private String monthlyId;

        @Override
        public int onProvideTheme() {
            return R.style.AppTheme_LeanbackWizard;
        }

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(@NonNull Bundle savedInstanceState) {
            final String title = getString(R.string.tv_subscribe_to, getString(R.string.svod_title));
            final String description = getString(R.string.tv_need_to_be_subscriber, getSupportEmail(getActivity()));
            final String breadcrumb = "";
            return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
        }

        @Override
        public GuidedActionsStylist onCreateButtonActionsStylist() {
            return super.onCreateButtonActionsStylist();
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

            // The three cases exclude each other: AVOD shows only the free account, an empty or
            // null list shows a single placeholder, and otherwise each subscription whose id
            // matches a configured plan id gets a button.
            if (Preferences.with(getActivity()).isAVODEnabled()) {
                GuidedAction freeAccount = new GuidedAction.Builder(getActivity()).title(R.string.tv_free_account).description(R.string.tv_watch_for_free).id(FREE_ACCOUNT).build();
                actions.add(freeAccount);
            }
            else if (subscriptions==null || subscriptions.isEmpty()) {
                GuidedAction monthly = new GuidedAction.Builder(getActivity()).title(R.string.tv_store_unavailable).description(R.string.tv_please_sign_in_to_google_play).id(NO_SUBSCRIPTION).build();
                actions.add(monthly);
            }
            else {
                for (Subscription subscription: subscriptions) {

                    Context context = getActivity();

                    // Subscriptions whose id matches neither the monthly nor the yearly resource
                    // id are skipped. For the trial date, the trial length is added to today: 7
                    // days from Jan 28 gives Feb 4. Calendar.MONTH is zero-based, hence the +1.
                    if (getString(R.string.monthly_id).equals(subscription.getId())) {
                        monthlyId = subscription.getId();
                        int trialDays = context.getResources().getInteger(R.integer.svod_monthly_free_trial_length);
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_MONTH, trialDays);
                        String title = getString(R.string.subscription_monthly);
                        String trialDate = "";
                        // With a trial of 0 days the title gets no suffix, and an empty trialDate
                        // is still passed to the price string.
                        if (trialDays>0) {
                            title += getString(R.string.subscription_day_trial, trialDays);
                            trialDate = getString(R.string.subscription_starting_date, calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.YEAR));
                        }
                        String subtitle = getString(R.string.subscription_price_per_month, subscription.getPrice(), subscription.getCurrencyCode(), trialDate);
                        GuidedAction monthly = new GuidedAction.Builder(getActivity()).id(MONTHLY_BUTTON).title(title).description(subtitle).build();
                        actions.add(monthly);
                    }
                    else if (getString(R.string.yearly_id).equals(subscription.getId())) {
                        yearlyId = subscription.getId();
                        int trialDays = context.getResources().getInteger(R.integer.svod_yearly_free_trial_length);
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_MONTH, trialDays);
                        String title = getString(R.string.subscription_yearly);
                        String trialDate = "";
                        if (trialDays>0) {
                            title += getString(R.string.subscription_day_trial, trialDays);
                            trialDate = getString(R.string.subscription_starting_date, calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.YEAR));
                        }
                        String subtitle = getString(R.string.subscription_price_per_year, subscription.getPrice(), subscription.getCurrencyCode(), trialDate);
                        GuidedAction monthly = new GuidedAction.Builder(getActivity()).id(YEARLY_BUTTON).title(title).description(subtitle).build();
                        actions.add(monthly);
                    }
                }
            }
            // The sign-in action is added in every mode. The restore hint is added to its
            // description only when AVOD is off.
            GuidedAction.Builder builder = new GuidedAction.Builder(getActivity()).id(SIGN_IN_BUTTON).title(R.string.tv_sign_in);
            if (!Preferences.with(getActivity()).isAVODEnabled())
                builder.description(R.string.tv_or_restore_purchase);
            GuidedAction signIn = builder.build();
            actions.add(signIn);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {

            // Without AVOD, sign-in opens ThirdStepFragment, which also offers a restore. With
            // AVOD, it goes straight to ActivationActivity, and onResume closes this activity once
            // the user is logged in.
            if (action.getId()==SIGN_IN_BUTTON) {
                if (!Preferences.with(getActivity()).isAVODEnabled())
                    add(getFragmentManager(), new ThirdStepFragment(), android.R.id.content);
                else
                    startActivity(new Intent(getActivity(), ActivationActivity.class));
            }

            else if (action.getId()==FREE_ACCOUNT) {
                ((InAppGateActivity)getActivity()).subId = null;
                // A null subId marks the free-account path. buy() is not reached on this path
                // because brandedCallback posts the free account first whenever AVOD is on.
                add(getFragmentManager(), new SecondStepFragment(), R.id.tv_ias_id);
            }

            else if (action.getId()==NO_SUBSCRIPTION) {
                // NOP
            }

            else {
                ((InAppGateActivity)getActivity()).subId = action.getId()==MONTHLY_BUTTON ? monthlyId : yearlyId;
                // Reached for MONTHLY_BUTTON and YEARLY_BUTTON. Any id other than MONTHLY_BUTTON
                // selects yearlyId.
                add(getFragmentManager(), new SecondStepFragment(), R.id.tv_ias_id);
            }
        }
    }

    /**
     * Offers sign-in with an existing account and, without AVOD, a restore of a store purchase.
     */
    public static class ThirdStepFragment extends GuidedStepFragment {

        private GuidedAction enterUseremail;


        @Override
        public int onProvideTheme() {
            return R.style.AppTheme_LeanbackWizard;
        }

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(@NonNull Bundle savedInstanceState) {
            final String title = getString(R.string.avod_sign_in_title, getString(R.string.svod_title));
            final String description = "";
            final String breadcrumb = "";
            return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

            String channelPage = getString(R.string.svod_link).toLowerCase().replaceAll("https?://(.*).vhx.tv", "$1");

            GuidedAction login = new GuidedAction.Builder(getActivity()).id(SIGN_IN_BUTTON).title(R.string.tv_sign_in_with_existing_account).build();
            actions.add(login);

            // The restore action is always built but is added only without AVOD. purchases is
            // first refreshed with auto-renewing entries only.
            GuidedAction restore = new GuidedAction.Builder(getActivity()).title(R.string.tv_restore_google_play_purchase).id(RESTORE_BUTTON).build();
            ((InAppGateActivity)getActivity()).purchases = ((InAppGateActivity)getActivity()).getPurchases(false);
            if (!Preferences.with(getActivity()).isAVODEnabled())
                actions.add(restore);
        }

        @Override
        public long onGuidedActionEditedAndProceed(GuidedAction action) {

            return super.onGuidedActionEditedAndProceed(action);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {

                // RESTORE reloads every purchase, including those that no longer renew, before
                // restorePressed, which loads them again itself.
                if (action.getId()==SIGN_IN_BUTTON) {
                    startActivity(new Intent(getActivity(), ActivationActivity.class));

                } else if (action.getId()==RESTORE_BUTTON) {
                    ((InAppGateActivity)getActivity()).purchases = ((InAppGateActivity)getActivity()).getPurchases(true);
                    ((InAppGateActivity)getActivity()).restorePressed();
                }
        }
    }

    private static boolean isEmailValid(String email) {
        String expression = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
        return Pattern.matches(expression, email);
    }

    // Keeps user input from breaking out of the JSON string it is placed in
    private static String escapeJson(String value) {
        // Backslashes are doubled first, so the backslashes added in front of quotes are not
        // doubled again. For example, a"b becomes a\"b. Null passes through, and String.format
        // then writes it as the text null.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Collects the name and email for a new account. Finishing the email edit starts the server
     * check that brandedCallback handles.
     */
    public static class SecondStepFragment extends GuidedStepFragment {

        private GuidedAction enterUsername;
        private GuidedAction enterUseremail;


        @Override
        public int onProvideTheme() {
            return R.style.AppTheme_LeanbackWizard;
        }

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(@NonNull Bundle savedInstanceState) {
            boolean avod = Preferences.with(getActivity()).isAVODEnabled();
            final String title = avod ? getString(R.string.subscription_account_title) : getString(R.string.tv_create_an_account, getString(R.string.svod_title));
            final String description = avod ? getString(R.string.avod_account_message) : getString(R.string.tv_almost_ready);
            final String breadcrumb = "";
            return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

            // Prefilled from preferences. It has no id of its own, so editing it is passed on to
            // super rather than validated.
            enterUsername = new GuidedAction.Builder(getActivity())
                    .title(R.string.tv_name)
                    .descriptionInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                    .descriptionEditable(true)
                    .description(Preferences.with(getActivity()).getSubscriptionName())
                    .build();

            // Only this action carries PURCHASE_EMAIL, so finishing an edit here is what triggers
            // validation and the server check.
            enterUseremail = new GuidedAction.Builder(getActivity())
                    .editable(true)
                    .title(R.string.tv_email)
                    .descriptionEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                    .descriptionEditable(true).description(Preferences.with(getActivity()).getSubscriptionEmail())
                    .id(PURCHASE_EMAIL)
                    .build();

            new GuidedAction.Builder(getActivity())
                    .id(FORCE_BUY)
                    .title("Force Purchase (DEBUG)").build();
            new GuidedAction.Builder(getActivity())
                    .id(FORCE_SEND)
                    .title("Force Send (DEBUG)").build();

            // The guidance text and these two editable fields make up the whole step.
            actions.add(enterUsername);
            actions.add(enterUseremail);
        }

        @Override
        public long onGuidedActionEditedAndProceed(GuidedAction action) {

            final String email = String.valueOf(enterUseremail.getDescription()).replaceAll(" ", "");
            enterUseremail.setDescription(email);
            final String name = String.valueOf(enterUsername.getDescription());

            // Invalid input only shows a toast and keeps focus on the current action; nothing is
            // stored or sent.
            if (action.getId()==PURCHASE_EMAIL) {
                if (name==null || name.isEmpty()) Toast.makeText(getActivity(), R.string.tv_name_is_invalid, Toast.LENGTH_SHORT).show();
                else if (!isEmailValid(email)) {
                    Toast.makeText(getActivity(), R.string.subscription_invalid_email, Toast.LENGTH_SHORT).show();
                }
                else {
                    ((InAppGateActivity)getActivity()).purchases = ((InAppGateActivity)getActivity()).getPurchases(true);
                    // Saved both in the statics and in preferences: getLoginBody reads the
                    // preference, and the body builders fall back to the statics.
                    lName = name;
                    lEmail = email;
                    Preferences.with(getActivity()).setSubscriptionName(name);
                    Preferences.with(getActivity()).setSubscriptionEmail(email);

                    ((InAppGateActivity)getActivity()).startLoading();
                    // The spinner is shown first; each branch of brandedCallback hides it.
                    RestClient.getApiService().checkBrandedEmail(email, productUrl, ((InAppGateActivity)getActivity()).brandedCallback);
                }
            }
            else return super.onGuidedActionEditedAndProceed(action);
            // Focus stays on the current action instead of moving on.
            return GuidedAction.ACTION_ID_CURRENT;
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {

            // Runs the same email check as the edit path, but without validation and without
            // showing the spinner.
            if (action.getId()==FORCE_BUY) {
                ((InAppGateActivity)getActivity()).purchases = ((InAppGateActivity)getActivity()).getPurchases(false);
                final String username = String.valueOf(enterUsername.getDescription());
                final String useremail = String.valueOf(enterUseremail.getDescription());

                lName = username;
                lEmail = useremail;
                Preferences.with(getActivity()).setSubscriptionName(username);
                Preferences.with(getActivity()).setSubscriptionEmail(useremail);
                RestClient.getApiService().checkBrandedEmail(useremail, productUrl, ((InAppGateActivity)getActivity()).brandedCallback);
            }
            // Posts the first purchase found directly as a new purchase that includes the name and
            // email, skipping the email check.
            if (action.getId()==FORCE_SEND) {
                ((InAppGateActivity)getActivity()).purchases = ((InAppGateActivity)getActivity()).getPurchases(true);
                if (!((InAppGateActivity)getActivity()).purchases.isEmpty())
                    RestClient.getApiService().postPurchase(((InAppGateActivity)getActivity()).getPurchaseBody(((InAppGateActivity)getActivity()).purchases.get(0), false), ((InAppGateActivity)getActivity()).purchaseCallback);
            }
        }
    }

    /**
     * Pushed by purchaseCallback when posting a purchase returns 404. It asks for the name and
     * email again and resends the first purchase as a new, non-restore purchase.
     */
    public static class Second404StepFragment extends GuidedStepFragment {

        private GuidedAction enterUsername;
        private GuidedAction enterUseremail;


        @Override
        public int onProvideTheme() {
            return R.style.AppTheme_LeanbackWizard;
        }

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(@NonNull Bundle savedInstanceState) {
            final String title = getString(R.string.tv_restore_purchase);
            final String description = getString(R.string.tv_confirm_your_name_and_email);
            final String breadcrumb = "";
            return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

            enterUsername = new GuidedAction.Builder(getActivity()).title(R.string.tv_name).descriptionInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME).descriptionEditable(true).description(Preferences.with(getActivity()).getSubscriptionName()).build();
            enterUseremail = new GuidedAction.Builder(getActivity()).editable(true).title(R.string.tv_email).descriptionEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).descriptionEditable(true).description(Preferences.with(getActivity()).getSubscriptionEmail()).id(PURCHASE_EMAIL).build();

            actions.add(enterUsername);
            actions.add(enterUseremail);
        }

        @Override
        public long onGuidedActionEditedAndProceed(GuidedAction action) {

            final String email = String.valueOf(enterUseremail.getDescription()).replaceAll(" ", "");
            enterUseremail.setDescription(email);
            final String name = String.valueOf(enterUsername.getDescription());

            if (action.getId()==PURCHASE_EMAIL) {
                if (name==null || name.isEmpty()) Toast.makeText(getActivity(), R.string.tv_name_is_invalid, Toast.LENGTH_SHORT).show();
                else if (!isEmailValid(email)) {
                    Toast.makeText(getActivity(), R.string.subscription_invalid_email, Toast.LENGTH_SHORT).show();
                }
                else {
                    InAppGateActivity iaga = ((InAppGateActivity)getActivity());

                    // Loads every purchase, including those that no longer renew. With none found,
                    // nothing is posted.
                    iaga.purchases = iaga.getPurchases(true);
                    lName = name;
                    lEmail = email;
                    Preferences.with(getActivity()).setSubscriptionEmail(email);
                    Preferences.with(getActivity()).setSubscriptionName(name);

                    if (!iaga.purchases.isEmpty())
                        RestClient.getApiService().postPurchase(iaga.getPurchaseBody(iaga.purchases.get(0), false), iaga.purchaseCallback);
                }
            }
            else return super.onGuidedActionEditedAndProceed(action);
            return GuidedAction.ACTION_ID_CURRENT;
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {

            ((InAppGateActivity)getActivity()).startLoading();

            // The spinner is shown for every click, before the id is checked; only this branch
            // sends a request.
            if (action.getId()==FORCE_BUY) {
                ((InAppGateActivity)getActivity()).purchases = ((InAppGateActivity)getActivity()).getPurchases(false);
                final String username = String.valueOf(enterUsername.getDescription());
                final String useremail = String.valueOf(enterUseremail.getDescription());

                lName = username;
                lEmail = useremail;
                Preferences.with(getActivity()).setSubscriptionName(username);
                Preferences.with(getActivity()).setSubscriptionEmail(useremail);
                RestClient.getApiService().checkBrandedEmail(useremail, productUrl, ((InAppGateActivity)getActivity()).brandedCallback);
            }
        }
    }

    /**
     * Shown while the server waits for the user to confirm the login email. Its only action
     * resends that email.
     */
    public static class FourthStepFragment extends GuidedStepFragment {

        @Override
        public int onProvideTheme() {
            return R.style.AppTheme_LeanbackWizard;
        }

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(@NonNull Bundle savedInstanceState) {
            final String title = getString(R.string.subscription_check_your_inbox);
            final String description = getString(R.string.subscription_waiting_email, Preferences.with(getActivity()).getSubscriptionEmail());
            final String breadcrumb = "";
            return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {


            GuidedAction resendEmail = new GuidedAction.Builder(getActivity()).id(RESEND_BUTTON).title(R.string.subscription_resend_email).build();
            actions.add(resendEmail);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {

            ((InAppGateActivity)getActivity()).startLoading();

            // Sends the same login request again. Its 405 answer restarts the poll through
            // emailCallback.
            if (action.getId()==RESEND_BUTTON) {
                RestClient.getApiService().getLogin(((InAppGateActivity)getActivity()).getLoginBody(), ((InAppGateActivity)getActivity()).emailCallback);
            }
        }
    }

    /**
     * Handles the login-email request. Success only hides the spinner and marks the user as
     * logged. A 405 means confirmation is pending, and its body carries the user and the status
     * path to poll.
     */
    private final retrofit.Callback<TokenHolder> emailCallback = new retrofit.Callback<TokenHolder>() {
        @Override
        public void success(TokenHolder tokenHolder, Response response) {

            spinner.setVisibility(View.GONE);
            gotLogged = true;
        }

        @Override
        public void failure(RetrofitError error) {
            ToastHelper.debugToast(InAppGateActivity.this, error.getMessage());

            spinner.setVisibility(View.GONE);

            if (error.getResponse()==null) {
                ToastHelper.showToast(InAppGateActivity.this, isNetworkAvailable() ? R.string.could_not_reach_server : R.string.no_internet_connection);
                return;
            }

            if (error.getResponse().getStatus()==405) {

                // The inbox step is pushed first. waitingEmail does not stack a second copy when
                // the step is already shown.
                waitingEmail();

                LoginResponse response = (LoginResponse) error.getBodyAs(LoginResponse.class);

                Preferences.with(InAppGateActivity.this).setUserDetails(response.user);
                Preferences.with(InAppGateActivity.this).setUserEmail(Preferences.with(InAppGateActivity.this).getSubscriptionEmail());

                // The first character is dropped, so "/status/1" becomes "status/1". An empty
                // statusUrl would throw StringIndexOutOfBoundsException here.
                String statusUrl = response.statusUrl.substring(1);

                Preferences.with(InAppGateActivity.this).setStatusUrl(statusUrl);
                // Cancels any earlier poll so a resend never leaves two threads polling.
                if (checkThread != null) {
                    checkThread.cancel();
                }
                checkThread = new CheckThread(InAppGateActivity.this, getLoginBody(), statusUrl, listener);
                checkThread.start();
            }
            else {
                supportDialog(R.string.tv_please_try_again);
                error.printStackTrace();
            }
        }
    };

    /**
     * Handles both purchase posts and restores. On success it stores the token, the user id taken
     * from the response headers, and the name and email, then runs listener.success, which
     * finishes the activity.
     */
    private final retrofit.Callback<CustomerResponse> purchaseCallback = new retrofit.Callback<CustomerResponse>() {
        @Override
        public void success(CustomerResponse customerResponse, Response response) {
            hideLoading();

            Preferences.with(InAppGateActivity.this).setToken(customerResponse.getTokenHolder());
            Preferences.with(InAppGateActivity.this).setUserID(response.getHeaders());
            Preferences.with(InAppGateActivity.this).setUserName(customerResponse.name);
            Preferences.with(InAppGateActivity.this).setUserEmail(customerResponse.email);

            listener.success();
        }

        @Override
        public void failure(RetrofitError error) {

            ToastHelper.debugToast(InAppGateActivity.this, error.getMessage());
            hideLoading();
            error.printStackTrace();

            // 404 asks for the name and email again through Second404StepFragment. 402 maps to the
            // expired message only while step is RESTORE; any other status gets the generic
            // support dialog.
            if (error.getResponse()==null) {
                ToastHelper.showToast(InAppGateActivity.this, isNetworkAvailable() ? R.string.could_not_reach_server : R.string.no_internet_connection);
            }
            else if (error.getResponse().getStatus()==404) {
                GuidedStepFragment.add(getFragmentManager(), new Second404StepFragment(), android.R.id.content);
            }
            else if (step==SubscribeDialog.Step.RESTORE && error.getResponse().getStatus()==402) {
                supportDialog(R.string.subscription_expired);
            }
            else
                supportDialog(R.string.tv_please_try_again);
        }
    };

    /**
     * Called by CheckThread after the email is confirmed and by purchaseCallback after a post
     * succeeds. It sends one analytics event and closes the activity with gotLogged set.
     */
    private final CheckThread.CheckThreadListener listener = new CheckThread.CheckThreadListener() {

        @Override
        public void success() {

            // The device label is "video" when context is a HomeActivity and "home" otherwise.
            String device = (context instanceof HomeActivity) ? "video" : "home";

            // MONTHLY, YEARLY and REGISTER_PURCHASE count as a conversion; every other step,
            // RESTORE included, counts as an authentication.
            if (step==SubscribeDialog.Step.MONTHLY || step==SubscribeDialog.Step.YEARLY || step==SubscribeDialog.Step.REGISTER_PURCHASE)
                AnalyticsClient.sendEvent(context, "conversion", device);
            else
                AnalyticsClient.sendEvent(context, "authentication", device);

            LoggerHelper.debugLog(InAppGateActivity.this, "listener success");

            gotLogged = true;
            dismiss();
        }

        @Override
        public void failure() {
        }
    };


    @Override
    public void paymentSuccessful(PurchaseData purchase) {
        // The purchase is recorded only when the list is empty, then posted as a new purchase with
        // the name and email.
        if (purchases.isEmpty())
            purchases.add(purchase);
        RestClient.getApiService().postPurchase(getPurchaseBody(purchase, false), purchaseCallback);
    }

    @Override
    public void paymentCanceled() {
        // A cancel only hides the spinner and leaves the current step on screen.
        hideLoading();
    }

    @Override
    public void paymentFailed() {
        hideLoading();
        ToastHelper.debugToast(this, "PaymentFailed");
        supportDialog(R.string.tv_please_try_again);
    }

    /**
     * With all false, only auto-renewing purchases are kept. The i-- keeps the index on the
     * element that moved into the removed slot. For example, [renewing, not, not] is left as
     * [renewing] after two removals at index 1. Any exception, such as a handler failure, yields
     * an empty list instead.
     */
    private ArrayList<PurchaseData> getPurchases(boolean all) {
        ArrayList<PurchaseData> list;
        try {
            list = subscriptionHandler.getPurchases();

            if (!all) {
                for (int i=0; i<list.size(); i++) {
                    if (!list.get(i).autoRenewing)
                        list.remove(i--);
                }
            }
        }
        catch (Exception e) {
            list = new ArrayList<>();
        }
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created only when missing, and released in onDestroy.
        if (subscriptionHandler == null)
            subscriptionHandler = new SubscriptionHandler(this);

        FrameLayout view = findViewById(android.R.id.content);

        // Add another view
        FrameLayout subView = new FrameLayout(InAppGateActivity.this);
        // Extra full-size frame inserted at index 0 of the content view, so it sits beneath every
        // later child. Step fragments added to R.id.tv_ias_id live in it.
        subView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        subView.setId(R.id.tv_ias_id);
        view.addView(subView, 0);

        gotLogged = false;

        if (productUrl==null)
            productUrl = "https://api.vhx.tv/products/"+BrandedManager.getBrandedProductId(this);

        context = this;

        // On devices that report this system feature, the guided steps are skipped and
        // ActivationActivity is started with request code 2000, which onActivityResult handles.
        if (getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
            // Redirect to ActivationActivity
            startActivityForResult(new Intent(this, ActivationActivity.class), 2000);
        }
        else {

            // Only on a fresh start. After recreation the fragment manager restores the existing
            // steps, and adding a root again would duplicate them.
            if (savedInstanceState == null)
                GuidedStepFragment.addAsRoot(this, new FirstStepFragment(), subView.getId());
        }

        // Added as the last child so the overlay draws above every step. It is hidden before it is
        // attached.
        spinner = getLayoutInflater().inflate(R.layout.loading_overlay, null);
        hideLoading();
        view.addView(spinner, view.getChildCount());
    }

    private void hideLoading() {
        spinner.setVisibility(View.GONE);
    }

    private void startLoading() {
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 2000 is the ActivationActivity started in onCreate. RESULT_OK closes with logged
        // set to true; any other result finishes without setting a result.
        if (requestCode == 2000) {

            if (resultCode == RESULT_OK) {
                LoggerHelper.debugLog(this, "2000 activity result");
                gotLogged = true;
                dismiss();
            }

            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    this.finishAfterTransition();
                else
                    this.finish();
            }
        }

        else {

            // Every other request code goes to the subscription handler, which receives the
            // purchase flow's result through it.
            if (subscriptionHandler != null) {
                subscriptionHandler.onActivityResult(requestCode, resultCode, data);
            }

            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * Any exception from starting the purchase is reported as paymentFailed, so the spinner is
     * hidden and the support dialog is shown. With a null listener the exception is only printed.
     */
    private void buy(String subId, String email, PaymentListener listener) {
        try {
            subscriptionHandler.buy(this, subId, email, listener);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.paymentFailed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Covers returning from an ActivationActivity started with startActivity rather than for a
        // result: once the user is logged in, the gate closes.
        if (Preferences.with(this).isLoggedIn()) {
            gotLogged = true;
            dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the subscription handler created in onCreate.
        if (subscriptionHandler != null)
            subscriptionHandler.onDestroy();
    }


    /**
     * The result is always RESULT_OK. Callers read the "logged" extra to tell whether a login
     * happened. finishAfterTransition is used on API 21 and higher.
     */
    private void dismiss() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("logged", gotLogged);
        setResult(RESULT_OK, returnIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.finishAfterTransition();
        else
            this.finish();
    }

    private void waitingEmail() {
        // Prevents a resend from stacking a second inbox step on top of the first.
        if (!(GuidedStepFragment.getCurrentGuidedStepFragment(getFragmentManager()) instanceof FourthStepFragment))
            GuidedStepFragment.add(getFragmentManager(), new FourthStepFragment(), android.R.id.content);
    }

    private TypedInput getLoginBody() {

        // Prepares a Looper on a calling thread that has none before building the body.
        if (Looper.myLooper() == null)
            Looper.prepare();

        TypedInput body = null;
        try {
            // Only the email is escaped. The client id and secret are inserted as they are. Any
            // failure is printed and the method returns null.
            TypedByteArray content = new TypedByteArray("application/json",
                    ("{\"user\": {\"email\": \"" +
                            escapeJson(Preferences.with(this).getSubscriptionEmail()) + "\"}" +
                            ", \"client_id\": \"" + getClientId(context) + "\"" +
                            ", \"client_secret\": \"" + getClientSecret(context) + "\"" +
                            "}")
                            .getBytes("UTF-8"));
            body = content;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    private TypedInput getFreeAccountBody() {

        if (Looper.myLooper() == null)
            Looper.prepare();

        TypedInput body = null;
        try {
            // A null stored value makes trim() throw; the catch then prints the error and the
            // method returns a null body. Blank values fall back to lName and lEmail.
            String name = Preferences.with(this).getSubscriptionName().trim();
            String email = Preferences.with(this).getSubscriptionEmail().trim();
            if (name.isEmpty()) name = lName;
            if (email.isEmpty()) email = lEmail;

            String user = String.format(userJson, escapeJson(name), escapeJson(email));
            long productId = BrandedManager.getBrandedProductId(this);
            String freeJson = "{ %s \"product\": \"https://api.vhx.tv/products/%d\", \"plan\": \"free\"}";

            // Locale.US keeps the %d product id in ASCII digits whatever the device locale. The
            // user fragment ends in a comma and space, so it joins the "product" key that follows.
            TypedByteArray content = new TypedByteArray("application/json", String.format(Locale.US, freeJson, user, productId).getBytes("UTF-8"));
            body = content;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    private TypedInput getPurchaseBody(PurchaseData data, boolean isRestore) {

        // In AVOD mode the purchase data is ignored and the free-account body is sent instead.
        if (Preferences.with(this).isAVODEnabled()) return getFreeAccountBody();

        if (Looper.myLooper() == null)
            Looper.prepare();

        TypedInput body = null;
        try {
            String name = Preferences.with(this).getSubscriptionName().trim();
            String email = Preferences.with(this).getSubscriptionEmail().trim();
            if (name.isEmpty()) name = lName;
            if (email.isEmpty()) email = lEmail;

            // Restores send no name or email, only the billing data. New purchases carry both
            // ahead of the "product" key.
            String user = isRestore ? "" : String.format(userJson, escapeJson(name), escapeJson(email));

            // A blank name or email is shown as a toast. Posting through the main Looper lets this
            // method run off the main thread, which the Looper preparation above allows.
            if (name.isEmpty() || email.isEmpty()) {
                final String text = "Name: " + name + "\nEmail: " + email;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(InAppGateActivity.this, text, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            long productId = BrandedManager.getBrandedProductId(this);

            // The billing object carries the package name, the purchased product id and the
            // purchase token.
            TypedByteArray content = new TypedByteArray("application/json",
                    String.format(Locale.US, customersJson,
                            productId, user, data.packageName, data.productId, data.purchaseToken)
                            .getBytes("UTF-8"));
            body = content;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    private void restorePressed() {
        try {
            // Reads every purchase, including those that no longer renew, and uses only the first
            // one found. Any exception is printed and otherwise ignored.
            purchases = getPurchases(true);
            if (subscriptions.isEmpty()) supportDialog(R.string.subscription_google_play_unavailable);
            else if (purchases.isEmpty()) ToastHelper.showToast(this, R.string.subscription_not_found);
            else {
                // step is set before the request so that a 402 in purchaseCallback is shown as an
                // expired subscription.
                step = SubscribeDialog.Step.RESTORE;
                RestClient.getApiService().restore(getPurchaseBody(purchases.get(0), true), purchaseCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
