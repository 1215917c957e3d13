package tv.vhx.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tv.vhx.R;

public class DateUtils {

	/**
	 * The suffix comes from ordinalUnits[day % 10], for example day 23 → index 3, so the array
	 * needs ten entries; days 11 to 13 take index 0 ("th").
	 */
	public static String getFormattedDate(Context context, Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		String[] ordinalUnits = context.getResources().getStringArray(R.array.ordinal_units);
		String ordinalUnit = ordinalUnits[day / 10 == 1 ? 0 : day%10];

		// Single quotes make SimpleDateFormat treat the suffix as literal text.
		String dateFormat = context.getString(R.string.extensive_date_format, "\'" + ordinalUnit + "\'");

		String locale = context.getString(R.string.locale);
		if("en".equals(locale)) {
			return new SimpleDateFormat(dateFormat, Locale.ENGLISH).format(date);
		} else {
			return new SimpleDateFormat(dateFormat, Locale.getDefault()).format(date);
		}
	}
}
