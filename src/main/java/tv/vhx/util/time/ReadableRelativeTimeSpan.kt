/*
 * Turns a duration in milliseconds into a localized phrase such as a count with a plural unit
 * word, or a "less than a ..." phrase when the span is shorter than the chosen unit.
 * fromMilliseconds picks the largest unit that fits, raises it to the caller's minimum if needed,
 * and getStringValue formats the truncated count.
 */
package tv.vhx.util.time

import android.content.Context
import android.support.annotation.PluralsRes
import java.util.Locale
import tv.vhx.R

object ReadableRelativeTimeSpan {
    /**
     * value is the unit's length in milliseconds; a month is taken as 30 days and a year as 365
     * days.
     */
    enum class TimeSpanUnit(val value: Long, @param:PluralsRes val resourceId: Int) {
        SECONDS(1000, R.plurals.seconds),
        MINUTES(1000L * 60, R.plurals.minutes),
        HOURS(1000L * 60 * 60, R.plurals.hours),
        DAYS(1000L * 60 * 60 * 24, R.plurals.days),
        MONTHS(1000L * 60 * 60 * 24 * 30, R.plurals.months),
        YEARS(1000L * 60 * 60 * 24 * 365, R.plurals.years)
    }

    fun fromMilliseconds(context: Context, milliseconds: Long, minimumTimeSpanUnit: TimeSpanUnit = TimeSpanUnit.SECONDS): String {
        var millisecondsTimeSpanUnit: TimeSpanUnit
        when {
            // Checks run from largest to smallest, so the first nonzero quotient wins; zero or
            // negative input falls through to SECONDS.
            milliseconds / TimeSpanUnit.YEARS.value > 0 -> millisecondsTimeSpanUnit = TimeSpanUnit.YEARS
            milliseconds / TimeSpanUnit.MONTHS.value > 0 -> millisecondsTimeSpanUnit = TimeSpanUnit.MONTHS
            milliseconds / TimeSpanUnit.DAYS.value > 0 -> millisecondsTimeSpanUnit = TimeSpanUnit.DAYS
            milliseconds / TimeSpanUnit.HOURS.value > 0 -> millisecondsTimeSpanUnit = TimeSpanUnit.HOURS
            milliseconds / TimeSpanUnit.MINUTES.value > 0 -> millisecondsTimeSpanUnit = TimeSpanUnit.MINUTES
            else -> millisecondsTimeSpanUnit = TimeSpanUnit.SECONDS
        }

        //Never go below the requested minimum unit; shorter spans then read
        //as "less than a ..." of that unit
        val unit = if (millisecondsTimeSpanUnit.value < minimumTimeSpanUnit.value)
            // Example: 90,000 ms gives MINUTES, but with minimum HOURS the unit becomes HOURS,
            // whose quotient is 0.
            minimumTimeSpanUnit
        else
            millisecondsTimeSpanUnit

        return getStringValue(context, milliseconds, unit)
    }

    /**
     * Division truncates, so 2.9 hours yields 2 and reads as 2 hours.
     */
    private fun getStringValue(context: Context, milliseconds: Long, timeSpanUnit: TimeSpanUnit): String {
        var timeValue = milliseconds / timeSpanUnit.value

        // A zero count means the span is shorter than one unit; raising it to 1 selects the
        // singular plural form.
        if (timeValue == 0L) {
            timeValue += 1
            // Only HOURS uses the "an" string; every other unit uses "a".
            return context.getString(
                    if (timeSpanUnit == TimeSpanUnit.HOURS) R.string.less_than_an
                    else R.string.less_than_a,
                    context.resources.getQuantityString(timeSpanUnit.resourceId, timeValue.toInt())
            )
        } else {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d %s",
                    timeValue,
                    context.resources.getQuantityString(timeSpanUnit.resourceId, timeValue.toInt())
            )
        }
    }
}
