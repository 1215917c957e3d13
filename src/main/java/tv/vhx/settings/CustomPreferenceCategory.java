/*
 * Renders a settings category header with its own layout, which each constructor swaps in. After
 * the support library binds the row, the title is recolored with the accent color and sized to its
 * text. The whole row is hidden when the title is empty. A category whose title equals "About" in
 * any letter case also shows the build's version name; any other category hides that version view.
 */
package tv.vhx.settings;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.vhx.BuildConfig;
import tv.vhx.R;

public class CustomPreferenceCategory extends PreferenceCategory {

    public CustomPreferenceCategory(Context context) {
        super(context);
        setLayoutResource(R.layout.custom_preference_category);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.custom_preference_category);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.custom_preference_category);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayoutResource(R.layout.custom_preference_category);
    }

    /**
     * Called from onBindViewHolder after the base binding, so these changes replace what the
     * superclass set; a null view skips everything. The version view is set in both branches
     * because bound row views can be reused for another category, and a version shown once would
     * otherwise stay visible.
     */
    private void onBindView(View view) {
        if (view != null) {
            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.accentColor));
            titleView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            CharSequence title = getTitle();
            titleView.setText(title);
            view.setVisibility((!TextUtils.isEmpty(title)) ? View.VISIBLE : View.GONE);

            // Show the app version in the About section
            final String aboutTitle = "About";
            // Example: a title of "ABOUT" matches and shows "v" followed by VERSION_NAME; a null
            // title or "About us" falls to the else branch.
            if (title != null && aboutTitle.equalsIgnoreCase(title.toString())) {
                view.findViewById(R.id.version).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.version)).setText("v" + BuildConfig.VERSION_NAME);
            } else {
                view.findViewById(R.id.version).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        onBindView(holder.itemView);
    }

}
