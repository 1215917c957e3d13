package tv.vhx.util;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.widget.TextView;

/**
 * Measures how tall a TextView would be with the given text laid out at the given width, without
 * changing the view.
 */
public class TexViewHeightCalculator {

    /**
     * @param width the width the view gets, padding included
     * @return the height in pixels, padding included
     */
    public static int getHeight(TextView textView, CharSequence text, int width) {
        int textWidth = Math.max(0, width - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight());

        StaticLayout layout;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), textView.getPaint(), textWidth)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(textView.getLineSpacingExtra(), textView.getLineSpacingMultiplier())
                    .setIncludePad(textView.getIncludeFontPadding())
                    .build();
        } else {
            layout = new StaticLayout(text, textView.getPaint(), textWidth, Layout.Alignment.ALIGN_NORMAL,
                    textView.getLineSpacingMultiplier(), textView.getLineSpacingExtra(), textView.getIncludeFontPadding());
        }

        return layout.getHeight() + textView.getCompoundPaddingTop() + textView.getCompoundPaddingBottom();
    }
}
