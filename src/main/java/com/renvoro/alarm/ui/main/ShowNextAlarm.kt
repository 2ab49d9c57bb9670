/*
 * Shows the next alarm as the prefix followed by the time, colors only the time part pink and
 * makes the view visible.
 */
package com.renvoro.alarm.ui.main

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.renvoro.alarm.R

internal fun showNextAlarm(fragment: AlarmFragment, nextRingPrefix: String, timeText: String, nextAlarmTime: TextView?) {
    val prefix = fragment.cs(nextRingPrefix)
    val formattedTime = fragment.cs(timeText)
    val full = prefix + formattedTime
    val sp = SpannableString(full)
    val highlight = ContextCompat.getColor(fragment.requireContext(), R.color.fruit_pink)
    // The span runs from the end of the prefix to the end of the full text. With a 5-char prefix
    // and a 5-char time it covers indices 5 to 10.
    sp.setSpan(ForegroundColorSpan(highlight), prefix.length, full.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    // A null view is skipped without error.
    nextAlarmTime?.text = sp
    nextAlarmTime?.visibility = View.VISIBLE
}
