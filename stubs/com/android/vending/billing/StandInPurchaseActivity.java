/* Stand-in for the Play Store's purchase screen opened by a buy intent: the user backs out, so it ends at once with RESULT_CANCELED. */
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

public class StandInPurchaseActivity extends Activity {
    static final String EXTRA_SKU = "sku";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
