/*
 * Converts between date strings and Date objects with SimpleDateFormat, using the pattern
 * constants below. The server pattern is 24-hour and the display patterns are 12-hour with AM/PM.
 * Each method builds its own formatter, so no state is shared between calls.
 */
package com.elbelix.app.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateUtilz {

    companion object {

        const val SERVER_DATE = "yyyy-MM-dd HH:mm:ss"
        const val DISPLAY_DATE_FORMAT = "MMM. dd, yyyy. hh:mm a"
        const val DISPLAY_DATE = "MM-dd-yyyy"
        const val DISPLAY_TIME = "hh:mm a"
        const val FUTURE_DATE_FORMAT = "MM-dd-yyyy hh:mm a"

        /**
         * Changing the already created formated date to another formate.
         * Returns an empty string when the date can't be parsed.
         */
        fun changeDateFormat(currentFormat: String, requiredFormat: String, dateString: String): String {
            // Both formatters use the default locale, so MMM month names and the AM/PM text follow
            // the device. For example, "14:30:00" read as HH:mm:ss and written as DISPLAY_TIME
            // gives "02:30 PM" in English.
            val dateReceived = SimpleDateFormat(currentFormat, Locale.getDefault())
            val dateFormatted = SimpleDateFormat(requiredFormat, Locale.getDefault())
            val myDate: Date? = try {
                dateReceived.parse(dateString)
            } catch (e: ParseException) {
                e.printStackTrace()
                null
            }

            return if (myDate != null) dateFormatted.format(myDate) else ""
        }

        fun getCurrantDate(): String {
            val calender = Calendar.getInstance()
            // No locale is passed here, so the default locale applies implicitly.
            return SimpleDateFormat(SERVER_DATE).format(calender.time)
        }

        fun dateFormat(date: Date, formate: String): String {
            return SimpleDateFormat(formate, Locale.getDefault()).format(date)
        }

        /**
         * The default pattern equals FUTURE_DATE_FORMAT. Unlike changeDateFormat, this method
         * returns no empty result: unparseable input throws ParseException to the caller.
         */
        fun dateParse(date: String, formate: String = "MM-dd-yyyy hh:mm a"): Date {
            return SimpleDateFormat(formate, Locale.getDefault()).parse(date)
        }
    }

}
