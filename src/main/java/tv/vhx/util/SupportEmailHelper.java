/*
 * Opens an email draft to support through a chooser, with a subject naming the app and a body of
 * device details. If no app can take it, a toast is shown instead.
 */
package tv.vhx.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import tv.vhx.BuildConfig;
import tv.vhx.R;
import tv.vhx.branded.BrandedManager;

public class SupportEmailHelper {

	public static void openFeedbackEmailIntent(Context context) {
		// ACTION_SENDTO with mailto data limits the chooser to email apps.
		Intent i = new Intent(Intent.ACTION_SENDTO);
		i.setType("text/plain");

		i.setData(Uri.parse("mailto:" + SupportEmailHelper.getSupportEmail(context)));
		i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.support_subject, context.getString(R.string.svod_title)));
		i.putExtra(Intent.EXTRA_TEXT, SupportEmailHelper.getSupportEmailBody());
		try {
			context.startActivity(Intent.createChooser(i, context.getString(R.string.support_chooser_title)));
		} catch (ActivityNotFoundException ex) {
			ToastHelper.showToast(context, R.string.support_no_email_client_error);
		}
	}

	private static String getSupportEmail(Context context) {
		// Lowercases the link and keeps the host part before the site domain; a link that does not
		// match is left whole.
		String subdomain = context.getString(R.string.svod_link).toLowerCase().replaceAll("https?://(.*).streamsite.example", "$1");
		boolean isBranded = BrandedManager.isBranded(context);
		LoggerHelper.debugLog(context, "E-mail: support" + (isBranded ? "+" + subdomain : "") + "@streamsite.example");
		// Branded builds add "+" and the subdomain to the local part of the address.
		return "support" + (isBranded ? "+" + subdomain : "") + "@streamsite.example";
	}

	private static String getSupportEmailBody() {
		String deviceName = Build.MODEL;
		String deviceMan = Build.MANUFACTURER;
		String androidOS = Build.VERSION.RELEASE;

		// Capitalises the first letter; an empty manufacturer string would throw here.
		deviceMan = deviceMan.substring(0, 1).toUpperCase() + deviceMan.substring(1);

		// Three leading newlines put the device details below an empty area for the message.
		return "\n\n\n" +
				"---- Device Information ----\n" +
				"Device: " + deviceMan + " " + deviceName + "\n" +
				"OS: Android " + androidOS+ "\n" +
				"App Version: " + BuildConfig.VERSION_NAME;
	}
}
