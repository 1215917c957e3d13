/*
 * Answers layout and device questions from display metrics and system services: screen size in
 * inches, dp to pixels, 16:9 heights, browse item width, and whether the device is a TV, a Fire TV
 * or 4K-capable. getBrowseItemWidth builds on isTablet and the smaller real screen side. Nothing
 * is cached between calls.
 */
package tv.vhx.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.exoplayer2.util.Util;

public class SizeHelper {

	private static final float TABLET_RATIO = 2.5f;
	private static final float PHONE_RATIO = 1.5f;

	public static boolean isTablet(Context context) {
		// A diagonal above 6.5 inches counts as a tablet; a null context gives 0 inches and so a
		// phone.
		return getScreenInches(context) > 6.5;
	}

	private static double getScreenInches(Context context) {
		double inches = 0;
		if (context != null) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// density times 160 is the display dpi. Example: 1080 x 1920 at density 3 is 480 dpi,
			// which is 2.25 by 4 inches, a diagonal of about 4.6.
			double density = dm.density * DisplayMetrics.DENSITY_DEFAULT;
			double x = Math.pow(dm.widthPixels / density, 2);
			double y = Math.pow(dm.heightPixels / density, 2);
			inches = Math.sqrt(x + y);
		}
		return inches;
	}

	// Converts dp to pixels using the display's horizontal dpi
	public static int getPixels(Context context, float dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Uses the measured horizontal dpi rather than the density bucket. Example: xdpi 320 and
		// 16 dp give 32 px.
		return Math.round(displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * dp);
	}

	/**
	 * 9:16 - 16:9
	 *
	 * @param screenWidth Screen width to calculate
	 * @return value of 9/16 of the screen
	 */
	private static int getWideScreenHeight(int screenWidth, int margins) {
		// Margins are in pixels and taken off both sides. Example: width 1080 with margins 0 gives
		// 1080 * 9 / 16 = 607 after integer division.
		return (screenWidth - margins*2) * 9 / 16;
	}

	/**
	 * 9:16 - 16:9
	 *
	 * @return value of 9/16 of the screen
	 */
	private static int getWideScreenHeight(Context context, int margins) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		return getWideScreenHeight(displaymetrics.widthPixels, margins);
	}

	/**
	 * 9:16 - 16:9
	 *
	 * @return value of 9/16 of the screen
	 */
	public static int getWideScreenHeight(Context context) {
		return getWideScreenHeight(context, 0);
	}

	/**
	 * @param margins The view's margins
	 * @return Actual screen width
	 */
	public static int getScreenWidth(Context context, int margins) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		// Here margins are in dp, are converted through getPixels, and are subtracted once rather
		// than per side.
		return displaymetrics.widthPixels - getPixels(context, margins);
	}

	public static int getBiggerScreenDimension(Context context) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// getRealMetrics includes areas taken by system bars, unlike the getMetrics calls used for
		// the widths above.
		wm.getDefaultDisplay().getRealMetrics(displaymetrics);
		return Math.max(displaymetrics.widthPixels, displaymetrics.heightPixels);
	}

	public static int getSmallerScreenDimension(Context context) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealMetrics(displaymetrics);
		return Math.min(displaymetrics.widthPixels, displaymetrics.heightPixels);
	}

	public static int getScreenWidth(Context context) {
		return getScreenWidth(context, 0);
	}

	public static int getBrowseItemWidth(Context context) {
		float ratio = PHONE_RATIO;
		if (isTablet(context)) {
			ratio = TABLET_RATIO;
		}
		// Example: a phone whose smaller side is 1080 gets 720; a tablet with 1600 gets 640.
		return (int)(getSmallerScreenDimension(context) / ratio);
	}

	public static boolean isTV(Context context) {
		UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		// True only while the current UI mode type is television.
		return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

	}

	public static boolean isFireTV(Context context) {

		PackageManager pm = context.getPackageManager();
		// Decided only by the system feature flag.
		if (pm.hasSystemFeature("amazon.hardware.fire_tv")) {
			return true;
		}

		return false;
	}

	public static boolean accept4K(Context context) {

		boolean accept4K = false;

		// Checked in order: a model name starting with BRAVIA together with the panel feature,
		// then the Amazon feature, then the physical display height.
		if (Util.MODEL != null && Util.MODEL.startsWith("BRAVIA") &&
				context.getPackageManager().hasSystemFeature("com.sony.dtv.hardware.panel.qfhd")) {
			accept4K = true;
		} else if (context.getPackageManager().hasSystemFeature("amazon.hardware.uhd_capable")) {
			accept4K = true;
		} else {

			Point displaySize = new Point();
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			// From API 23 the display mode gives the panel's physical size; earlier versions use
			// the real display size.
			if (Util.SDK_INT >= Build.VERSION_CODES.M) {
				Display.Mode mode = display.getMode();
				displaySize.x = mode.getPhysicalWidth();
				displaySize.y = mode.getPhysicalHeight();
			} else {
				display.getRealSize(displaySize);
			}

			// Only the height is compared, against 2160 rows.
			if (displaySize.y >= 2160) {
				accept4K = true;
			}
		}

		return accept4K;
	}

}
