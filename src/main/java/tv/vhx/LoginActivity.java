/*
 * Routes the button and the keyboard's done action to one login method, which checks the fields,
 * stores the e-mail and requests a token with the password. A loggingIn flag blocks a second
 * request until the callback clears it, and the loading dialog is shown and dismissed along with
 * it. On success the user ID from the response headers is saved too, and this screen closes.
 * Subclasses can swap the layout and the home screen through the two protected hooks.
 */
package tv.vhx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.api.RestClient;
import tv.vhx.api.TokenHolder;
import tv.vhx.browse.HomeActivity;
import tv.vhx.util.connectivity.NetworkHelper;

/**
 * E-mail and password sign-in of the non-branded app (password grant). On success the token is
 * stored and home opens; otherwise the screen says what went wrong.
 */
public class LoginActivity extends BaseActivity {

    private EditText emailInput;
    private EditText passwordInput;
    private TextView messageView;
    /**
     * True from the moment a request is sent until its callback runs; login returns early in the
     * meantime.
     */
    private boolean loggingIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A layout from a subclass must still contain the login_email, login_password,
        // login_message and login_button ids, or the lookups below return null and the later calls
        // fail.
        setContentView(getLayoutResId());

        emailInput = (EditText) findViewById(R.id.login_email);
        passwordInput = (EditText) findViewById(R.id.login_password);
        messageView = (TextView) findViewById(R.id.login_message);

        // The last e-mail used is offered again.
        String email = Preferences.with(this).getUserEmail();
        if (email != null) {
            emailInput.setText(email);
        }

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard path skips this call, so the loggingIn check in login is what stops
                // double requests from both paths.
                disableMultipleClicks(v);
                login();
            }
        });

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action submits; returning false for other actions leaves them to
                // the system.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                    return true;
                }
                return false;
            }
        });
    }

    protected int getLayoutResId() {
        return R.layout.activity_login;
    }

    /**
     * The screen opened after sign-in.
     */
    protected Class<? extends HomeActivity> getHomeActivityClass() {
        return HomeActivity.class;
    }

    private void login() {
        if (loggingIn) {
            return;
        }

        // The e-mail is trimmed but the password is sent exactly as typed, spaces included.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // Example: an e-mail of only spaces trims to empty and gets the empty-fields message
        // without any request.
        if (email.isEmpty() || password.isEmpty()) {
            showMessage(getString(R.string.login_empty_fields));
            return;
        }

        hideKeyboard();
        showMessage(null);
        loggingIn = true;
        showLoadingDialog();

        // getLoginMap reads the e-mail from Preferences, so it is stored first.
        Preferences.with(this).setUserEmail(email);
        // Retrofit delivers these callbacks on the main thread, so they touch the views directly;
        // both reset loggingIn and dismiss the dialog first, so a failed attempt can be retried.
        RestClient.getApiService().fetchToken(RestClient.getLoginMap(this, password), new Callback<TokenHolder>() {
            @Override
            public void success(TokenHolder tokenHolder, Response response) {
                loggingIn = false;
                dismissLoadingDialog();

                Preferences.with(LoginActivity.this).setToken(tokenHolder);
                // The user ID is read from the response headers, not from the token body.
                Preferences.with(LoginActivity.this).setUserID(response.getHeaders());

                startActivity(new Intent(LoginActivity.this, getHomeActivityClass()));
                // Finishing removes the sign-in screen, so going back from home does not return
                // here.
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                loggingIn = false;
                dismissLoadingDialog();

                // getResponse is null when no HTTP answer arrived, as on a timeout, and that case
                // falls to the network message.
                Response response = error.getResponse();
                // The token endpoint answers a wrong e-mail or password with 400 (invalid_grant)
                // or 401.
                if (response != null && (response.getStatus() == 400 || response.getStatus() == 401)) {
                    showMessage(getString(R.string.login_invalid_credentials));
                } else {
                    // Any other status, such as 500, also lands here and reads as an unreachable
                    // server whenever the network is up.
                    showMessage(getString(NetworkHelper.isNetworkAvailable(LoginActivity.this) ?
                            R.string.could_not_reach_server : R.string.no_internet_connection));
                }
            }
        });
    }

    /**
     * Null both clears the text and hides the view, which is how login clears an earlier error;
     * any other string shows it.
     */
    private void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
