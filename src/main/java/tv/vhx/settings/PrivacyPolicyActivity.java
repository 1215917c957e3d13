package tv.vhx.settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tv.vhx.BaseActivity;
import tv.vhx.R;

/**
 * Shows the privacy policy page of the app's site (svod_custom_domain + "/privacy") in a web
 * view, with a back arrow like SettingsActivity.
 */
public class PrivacyPolicyActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_privacy_policy);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableMultipleClicks(v);
                onBackPressed();
            }
        });

        webView = (WebView) findViewById(R.id.privacy_policy_web_view);
        // Links inside the policy open in the same view instead of leaving the app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(R.string.tv_privacy_url, getString(R.string.svod_custom_domain)));

        setStatusBarColorId(R.color.off_black);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
