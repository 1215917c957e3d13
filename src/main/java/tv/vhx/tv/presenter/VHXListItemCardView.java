/*
 * Image card that paints its info area and itself one color when selected and another otherwise,
 * both given at construction.
 */
package tv.vhx.tv.presenter;

import android.content.Context;
import androidx.leanback.widget.ImageCardView;
import android.view.View;

import tv.vhx.R;

class VHXListItemCardView extends ImageCardView {
    /**
     * -1 until the three-argument constructor stores the real colors.
     */
    private int mSelectedBackgroundColor = -1;
    private int mDefaultBackgroundColor = -1;

    VHXListItemCardView(Context context) {
        super(context);
    }

    VHXListItemCardView(Context context, int defaultBackgroundColor, int selectedBackgroundColor) {
        this(context);

        mDefaultBackgroundColor = defaultBackgroundColor;
        mSelectedBackgroundColor = selectedBackgroundColor;

        // Applies the starting color at once, so a card never selected still shows the default
        // color.
        updateCardBackgroundColor(isSelected());
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        updateCardBackgroundColor(selected);
    }

    private void updateCardBackgroundColor(boolean selected) {
        try {
            int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;
            // Without an info_field view the NullPointerException is caught and printed, and the
            // card keeps its old colors.
            View infoField = findViewById(R.id.info_field);
            infoField.setBackgroundColor(color);

            // Color both the info area and the card itself
            setBackgroundColor(color);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
