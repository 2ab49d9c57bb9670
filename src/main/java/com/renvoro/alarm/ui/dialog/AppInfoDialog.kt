package com.renvoro.alarm.ui.dialog

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

/**
 * Returns prefix + deviceId with the deviceId part shown pink and italic.
 */
fun createGoldenDeviceIdText(prefix: String, deviceId: String): SpannableString {
    val fullText = prefix + deviceId
    val spannable = SpannableString(fullText)
    // indexOf returns the first match. If prefix itself contains deviceId, the styling lands on
    // that earlier occurrence.
    val startIndex = fullText.indexOf(deviceId)

    if (startIndex >= 0) {
        // 文字颜色
        spannable.setSpan(
            ForegroundColorSpan(android.graphics.Color.parseColor("#F44482")),
            startIndex,
            startIndex + deviceId.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // 斜体
        spannable.setSpan(
            StyleSpan(android.graphics.Typeface.ITALIC),
            startIndex,
            startIndex + deviceId.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    return spannable
}
