/*
 * Header layout with a title, a subtitle and an HTML description that starts limited to the
 * description view's max lines and expands when the header is tapped. setDescriptionHtml stores
 * the HTML, then resetDescriptionView resets the arrow, shows the arrow only if the collapsed text
 * is ellipsized, and attaches the tap toggle. setAlwaysExpanded fires that toggle once and then
 * disables it. originalMaxLines is shared by the reset and the tap listener.
 */
package tv.vhx.util.ui;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.vhx.R;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.TexViewHeightCalculator;

public class ExpandableHeaderView extends RelativeLayout {

    private TextView titleTextView;
    private TextView subtitleTextView;

    /**
     * Read by resetDescriptionView's isEmpty check, so a null value there throws.
     */
    private String descriptionHtml;

    /**
     * Zero means not yet captured. Once read from the layout, it restores the collapsed limit
     * after an expand has set Integer.MAX_VALUE.
     */
    private int originalMaxLines;

    private boolean alwaysExpanded = false;

    public ExpandableHeaderView(Context context) {
        super(context);
        initViews();
    }

    public ExpandableHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ExpandableHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ExpandableHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.expandable_header_view, this);

        titleTextView = findViewById(R.id.title);
        subtitleTextView = findViewById(R.id.subtitle);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setSubtitle(String subtitle) {
        subtitleTextView.setText(subtitle);
    }

    public void setDescriptionHtml(String descriptionHtml) {
        this.descriptionHtml = descriptionHtml;
        resetDescriptionView();
    }

    private void resetDescriptionView() {
        final View expandButton = findViewById(R.id.description_expand_button);
        expandButton.setSelected(false);

        final EllipsizingTextView descriptionTextView = findViewById(R.id.description);
        // If device is tablet - bump up the description font size
        if (SizeHelper.isTablet(getContext())) {
            descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.tablet_description_font_size));
        }
        // It is read only once, because after an expand getMaxLines would return
        // Integer.MAX_VALUE.
        if (originalMaxLines == 0) {
            originalMaxLines = descriptionTextView.getMaxLines();
        }
        descriptionTextView.setMaxLines(originalMaxLines);
        descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The listener removes itself after its first report, so arrow visibility is decided once
        // per reset from the collapsed layout.
        descriptionTextView.addEllipsizeListener(new EllipsizingTextView.EllipsizeListener() {
            @Override
            public void ellipsizeStateChanged(boolean ellipsized) {
                expandButton.setVisibility(ellipsized && !alwaysExpanded ? VISIBLE : GONE);
                descriptionTextView.removeEllipsizeListener(this);
            }
        });

        final View videoDetailInfo = findViewById(R.id.video_info_header);

        if (!descriptionHtml.isEmpty()) {
            videoDetailInfo.setClickable(true);
            videoDetailInfo.setOnClickListener(new View.OnClickListener() {

                // Each reset creates a new listener, so this starts at zero again; zero marks the
                // first tap, when originalMaxLines is re-read before any change.
                private float descriptionCurrentHeight = 0;

                @Override
                public void onClick(View v) {
                    // v is the header itself, so the arrow is looked up inside it.
                    final View expandButton = v.findViewById(R.id.description_expand_button);
                    expandButton.setSelected(!expandButton.isSelected());

                    final TextView descriptionTextView = findViewById(R.id.description);
                    Spanned parsedDescription = Html.fromHtml(descriptionHtml);

                    if (descriptionCurrentHeight == 0) {
                        originalMaxLines = descriptionTextView.getMaxLines();
                        descriptionCurrentHeight = TexViewHeightCalculator.getHeight(descriptionTextView, parsedDescription, v.getWidth());
                    }

                    // The toggled selection state picks the line limit, and the text is set in
                    // both branches so the view lays out again under the new limit.
                    if (expandButton.isSelected()) {
                        descriptionTextView.setMaxLines(Integer.MAX_VALUE);
                        descriptionTextView.setText(parsedDescription);
                    } else {
                        descriptionTextView.setMaxLines(originalMaxLines);
                        descriptionTextView.setText(parsedDescription);
                    }
                }
            });

            descriptionTextView.setText(Html.fromHtml(descriptionHtml));
            // An earlier empty description hid the view.
            descriptionTextView.setVisibility(VISIBLE);
        } else {
            videoDetailInfo.setClickable(false);
            descriptionTextView.setVisibility(GONE);
            expandButton.setVisibility(GONE);
        }
    }

    public void setAlwaysExpanded(boolean alwaysExpanded) {
        this.alwaysExpanded = alwaysExpanded;

        if (alwaysExpanded) {
            View videoDetailInfo = findViewById(R.id.video_info_header);
            // This runs the tap listener only if a non-empty description attached one; it expands
            // once, and the disabled clicks below keep it expanded.
            videoDetailInfo.callOnClick();

            videoDetailInfo.setClickable(false);
            videoDetailInfo.setFocusable(false);
            findViewById(R.id.description_expand_button).setVisibility(GONE);
        }
    }
}
