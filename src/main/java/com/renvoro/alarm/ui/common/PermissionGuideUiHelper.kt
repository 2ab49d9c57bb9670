/*
 * Builds message text with colored spans, binds it to a dialog's messageText view, and shows or
 * hides a per-group illustration. Both the message and the highlight keys pass through
 * convertText, so the search positions refer to the same converted string.
 */
package com.renvoro.alarm.ui.common

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.OemPermissionGuideImages

/**
 * Shared UI helpers for permission guide dialogs.
 */
object PermissionGuideUiHelper {

    /**
     * Picks one highlight mode: highlightKeys wins, then innerQuoteHighlight, then the default of
     * coloring whole quoted runs.
     */
    fun buildHighlightedMessage(
        context: Context,
        message: String,
        highlightKeys: List<String>? = null,
        innerQuoteHighlight: Boolean = false
    ): SpannableString {
        val converted = ChineseScriptUtil.convertText(context, message)
        val sp = SpannableString(converted)
        val highlightColor = Color.parseColor("#F44336")

        if (highlightKeys != null) {
            for (key in highlightKeys) {
                val convertedKey = ChineseScriptUtil.convertText(context, key)
                // Only the first occurrence of each key is colored, and a key not found is
                // skipped.
                val start = converted.indexOf(convertedKey)
                if (start >= 0) {
                    sp.setSpan(
                        ForegroundColorSpan(highlightColor),
                        start,
                        start + convertedKey.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        } else if (innerQuoteHighlight) {
            val regex = "'[^']+'".toRegex()
            regex.findAll(converted).forEach { mr ->
                val spStart = mr.range.first + 1
                val spEnd = mr.range.last
                if (spStart < spEnd) {
                    sp.setSpan(
                        ForegroundColorSpan(highlightColor),
                        spStart,
                        spEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        } else {
            val regex = "'[^']+'".toRegex()
            regex.findAll(converted).forEach { mr ->
                sp.setSpan(
                    ForegroundColorSpan(highlightColor),
                    mr.range.first,
                    mr.range.last + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        return sp
    }

    fun bindMessage(
        context: Context,
        dialogView: View,
        message: String,
        highlightKeys: List<String>? = null,
        innerQuoteHighlight: Boolean = false
    ) {
        // Returns silently when the view has no messageText; the tag keeps the raw message while
        // the shown text is converted and highlighted.
        val textView = dialogView.findViewById<TextView?>(R.id.messageText) ?: return
        textView.setTag(R.id.tag_font_script_base_text, message)
        textView.text = buildHighlightedMessage(context, message, highlightKeys, innerQuoteHighlight)
    }

    fun bindIllustration(dialogView: View, group: OemPermissionGuideImages.Group) {
        val image = dialogView.findViewById<ImageView?>(R.id.illustrationImage) ?: return
        val resId = OemPermissionGuideImages.getIllustrationResId(group)
        // A group with no illustration resource hides the image instead of leaving a stale one
        // visible.
        if (resId != null) {
            image.setImageResource(resId)
            image.visibility = View.VISIBLE
        } else {
            image.visibility = View.GONE
        }
    }
}
