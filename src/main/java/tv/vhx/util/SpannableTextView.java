/*
 * Collapses a text view to a number of lines and appends a clickable toggle such as View More or
 * View Less. The full text is kept in the view's tag. A one-shot global layout listener waits
 * until the text is laid out, cuts it at a line end, appends the link and attaches a span. A click
 * on the span restores the tag text and rebuilds the opposite state: expanding passes -1 lines,
 * collapsing passes 3.
 */
package tv.vhx.util;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import tv.vhx.BaseActivity;

public class SpannableTextView extends AppCompatTextView {

	public SpannableTextView(Context context) {
		super(context);
	}

	public SpannableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpannableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * after is the line count: 0 keeps one line, a positive count cuts at that line, and anything
	 * else keeps all of the text; viewMore picks which state a click switches to.
	 */
	public void setParams(int after, String textReplace, boolean viewMore){
		makeTextViewResizable(this, after, textReplace, viewMore);
	}

	private static void makeTextViewResizable(final TextView tv1, final int maxLine, final String expandText, final boolean viewMore) {

		// Saved only the first time, so later truncated text never replaces the full text.
		if (tv1.getTag() == null) {
			tv1.setTag(tv1.getText());
		}
		ViewTreeObserver vto = tv1.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {

				ViewTreeObserver obs = tv1.getViewTreeObserver();
				// Removed at once so each call cuts only once, even though its own setText causes
				// further layouts.
				obs.removeGlobalOnLayoutListener(this);
				if (maxLine == 0) {
					int lineEndIndex = tv1.getLayout().getLineEnd(0);

					// Trims room for the link. Example: a line ending at 120 with "View More" (9
					// chars) keeps 112 chars. A line shorter than the link keeps no text.
					String text = tv1.getText().subSequence(0, Math.max(0, lineEndIndex - expandText.length() + 1)) + " " + expandText;
					tv1.setText(text);
					tv1.setMovementMethod(LinkMovementMethod.getInstance());
					// The cut text is parsed as HTML before the span is added, so markup in it is
					// rendered.
					tv1.setText(addClickablePartTextViewResizable(Html.fromHtml(tv1.getText().toString()), tv1, maxLine, expandText, viewMore), BufferType.SPANNABLE);

				} else if (maxLine > 0 && tv1.getLineCount() >= maxLine) {
					int lineEndIndex = tv1.getLayout().getLineEnd(maxLine - 1);

					String text = tv1.getText().subSequence(0, Math.max(0, lineEndIndex - expandText.length() + 1)) + " " + expandText;
					tv1.setText(text);
					tv1.setMovementMethod(LinkMovementMethod.getInstance());
					tv1.setText(addClickablePartTextViewResizable(Html.fromHtml(tv1.getText().toString()), tv1, maxLine, expandText, viewMore), BufferType.SPANNABLE);

				} else {
					// Also taken for -1, the expanded state.
					int lineEndIndex = tv1.getLayout().getLineEnd(tv1.getLayout().getLineCount() - 1);
					String text = tv1.getText().subSequence(0, lineEndIndex) + " " + expandText;
					tv1.setText(text);
					tv1.setMovementMethod(LinkMovementMethod.getInstance());
					tv1.setText(
							addClickablePartTextViewResizable(Html.fromHtml(tv1.getText().toString()), tv1, lineEndIndex, expandText, viewMore), BufferType.SPANNABLE);
				}
			}
		});

	}

	private static SpannableStringBuilder addClickablePartTextViewResizable(final Spanned strSpanned, final TextView tv1,
																		final int maxLine, final String spanableText, final boolean viewMore) {
		String str = strSpanned.toString();
		SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

		// Without the link text, the text is returned with no span. indexOf spans the first
		// occurrence, which may sit inside the body text.
		if (str.contains(spanableText)) {


			ssb.setSpan(new MySpannable(false) {
				@Override
				public void onClick(View widget) {
					BaseActivity.disableMultipleClicks(widget);
					if (viewMore) {
						// Re-applying the same layout params requests a layout, which runs the
						// listener that makeTextViewResizable adds next.
						tv1.setLayoutParams(tv1.getLayoutParams());
						tv1.setText(tv1.getTag().toString(), BufferType.SPANNABLE);
						tv1.invalidate();
						// The expanded text shows all lines with View Less, and clicking that
						// collapses back to 3 lines with View More.
						makeTextViewResizable(tv1, -1, "View Less", false);
					} else {
						tv1.setLayoutParams(tv1.getLayoutParams());
						tv1.setText(tv1.getTag().toString(), BufferType.SPANNABLE);
						tv1.invalidate();
						makeTextViewResizable(tv1, 3, "View More", true);
					}

				}
			}, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

		}
		return ssb;
	}

	private static class MySpannable extends ClickableSpan {

		private boolean isUnderline = true;

		public MySpannable(boolean isUnderline) {
			this.isUnderline = isUnderline;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Overriding without calling super skips ClickableSpan's link colour, so links keep
			// the text colour; with false they are also not underlined.
			ds.setUnderlineText(isUnderline);
		}

		@Override
		public void onClick(View widget) {
		}
	}


}
