/*
 * Picks one string from the quote array by day of year, so the same quote holds all day and the
 * choice cycles through the array as days pass.
 */
package com.renvoro.alarm.utils

import android.content.Context
import com.renvoro.alarm.R
import java.util.Calendar

/** Deterministic daily line from [R.array.home_daily_quotes]. */
object HomeDailyQuote {

    fun quoteForToday(context: Context): String {
        val arr = context.resources.getStringArray(R.array.home_daily_quotes)
        if (arr.isEmpty()) return ""
        val doy = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        // For day 45 and seven quotes the index is 45 % 7 = 3.
        val idx = ((doy % arr.size) + arr.size) % arr.size
        return arr[idx]
    }
}
