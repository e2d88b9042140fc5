/*
 * Converts between text and Date with an English-locale SimpleDateFormat, and turns a date into a
 * relative day label for the UI. Parsing and formatting each build their own formatter. The day
 * label compares both dates cut to local midnight.
 */
package nz.prilavia.police.android.nzpolice.helper

import android.content.res.Resources
import nz.prilavia.police.android.nzpolice.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateHelper {

    /**
     * Null when the text does not match the format.
     */
    fun toDate(text: String, format: DateFormat): Date? {
        return try {
            SimpleDateFormat(format.pattern, Locale.ENGLISH).parse(text)
        } catch (e: ParseException) {
            null
        }
    }

    fun toString(date: Date, format: DateFormat): String {
        return SimpleDateFormat(format.pattern, Locale.ENGLISH).format(date)
    }

    /**
     * "Today", "Yesterday" or "N days ago", counted in calendar days of the device's time zone.
     */
    fun dateDifferenceInString(date: Date, resources: Resources): String {
        // Rounding absorbs daylight-saving days, e.g. a 25-hour day gives 25 / 24 = 1.04, which
        // rounds to 1 and reads as Yesterday.
        val days = Math.round((startOfDay(Date()) - startOfDay(date)) / (24 * 60 * 60 * 1000.0)).toInt()
        return when {
            // A date later than today gives a negative count, which also reads as Today.
            days <= 0 -> resources.getString(R.string.today)
            days == 1 -> resources.getString(R.string.yesterday)
            else -> resources.getQuantityString(R.plurals.days_ago, days, days)
        }
    }

    private fun startOfDay(date: Date): Long {
        return Calendar.getInstance().apply {
            time = date
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }
}
