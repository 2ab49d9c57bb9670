/*
 * Converts displayed Chinese text between simplified and traditional script according to a saved
 * preference, walking a view tree and rewriting text and hints in place. The unconverted text and
 * hint of each view are kept in view tags, so a later pass converts from that stored base rather
 * than from output it already converted. applyStyleChange clears those tags first, so whatever is
 * on screen becomes the new base. Conversion uses ICU's Transliterator, reached by reflection,
 * then fixes weekday words by plain string replacement. Span-preserving copies keep styling
 * wherever the old offsets still fit.
 */
package com.renvoro.alarm.util

import android.app.Activity
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.renvoro.alarm.R

object ChineseScriptUtil {

    private val TAG_BASE_TEXT = R.id.tag_font_script_base_text
    private val TAG_BASE_HINT = R.id.tag_font_script_base_hint
    /**
     * One cached transliterator per direction, filled lazily by transliterateChinese. They are
     * typed Any because the class is only reached by reflection, and marked volatile so a cached
     * instance written on one thread is seen by others.
     */
    @Volatile
    private var simplifiedTraditionalTransliterator: Any? = null
    @Volatile
    private var traditionalSimplifiedTransliterator: Any? = null

    /**
     * Falls back to "simplified" when the preference is missing or null, or when reading it
     * throws.
     */
    fun getSavedStyle(context: Context): String {
        return try {
            context.getSharedPreferences("font_scale_prefs", Context.MODE_PRIVATE)
                .getString("font_chinese_style", "simplified")
                ?: "simplified"
        } catch (_: Exception) {
            "simplified"
        }
    }

    private fun transliterateChinese(text: String, style: String): String {
        // ICU Transliterator is looked up reflectively and cached per direction
        val converted = try {
            val transliteratorClass = Class.forName("android.icu.text.Transliterator")
            val getInstance = transliteratorClass.getMethod("getInstance", String::class.java)
            val transliterate = transliteratorClass.getMethod("transliterate", String::class.java)

            // Only the exact value "traditional" selects Simplified-Traditional; any other style,
            // including unexpected stored values, selects Traditional-Simplified.
            val transliterator = if (style == "traditional") {
                simplifiedTraditionalTransliterator
                    ?: getInstance.invoke(null, "Simplified-Traditional").also {
                        simplifiedTraditionalTransliterator = it
                    }
            } else {
                traditionalSimplifiedTransliterator
                    ?: getInstance.invoke(null, "Traditional-Simplified").also {
                        traditionalSimplifiedTransliterator = it
                    }
            }

            (transliterate.invoke(transliterator, text) as? String) ?: text
        } catch (_: Exception) {
            // If the class or a method is absent or the call fails, the text passes through
            // unconverted, but the weekday replacements below still run.
            text
        }

        // These replacements run after transliteration in both directions; for example "周一"
        // becomes "週一" in traditional mode and turns back in simplified mode.
        return if (style == "traditional") {
            converted
                .replace("周一", "週一")
                .replace("周二", "週二")
                .replace("周三", "週三")
                .replace("周四", "週四")
                .replace("周五", "週五")
                .replace("周六", "週六")
                .replace("周日", "週日")
                .replace("周天", "週天")
        } else {
            converted
                .replace("週一", "周一")
                .replace("週二", "周二")
                .replace("週三", "周三")
                .replace("週四", "周四")
                .replace("週五", "周五")
                .replace("週六", "周六")
                .replace("週日", "周日")
                .replace("週天", "周天")
        }
    }

    @JvmStatic
    fun convertText(context: Context, text: String): String {
        return transliterateChinese(text, getSavedStyle(context))
    }

    /**
     * Copies each span onto the converted string at its original offsets, clamped to the new
     * length. With a 6-character result, a span 4..9 becomes 4..6, while a span 7..9 collapses to
     * 6..6 and is dropped.
     */
    private fun convertKeepingSpans(source: CharSequence, style: String): CharSequence {
        val raw = source.toString()
        val converted = transliterateChinese(raw, style)
        // A source without spans comes back as a plain String.
        if (source !is Spanned) return converted

        val out = SpannableString(converted)
        val sourceLength = raw.length
        val destLength = converted.length
        val spans = source.getSpans(0, sourceLength, Any::class.java)
        for (span in spans) {
            val start = source.getSpanStart(span)
            val end = source.getSpanEnd(span)
            val flags = source.getSpanFlags(span)
            if (start < 0 || end <= start) continue
            val safeStart = start.coerceIn(0, destLength)
            val safeEnd = end.coerceIn(safeStart, destLength)
            if (safeEnd > safeStart) {
                out.setSpan(span, safeStart, safeEnd, flags)
            }
        }
        return out
    }

    /**
     * Chooses the base hint. With no cache, the current hint becomes the base. An empty current
     * hint reuses the cached base. A hint equal to the converted cached base is our own earlier
     * output, so the cache is kept. Any other hint was set elsewhere and replaces the base.
     */
    private fun applyHintStyleGeneric(
        host: View,
        getHint: () -> CharSequence?,
        setHint: (CharSequence) -> Unit,
        style: String
    ) {
        val currentHintSeq = getHint() ?: return
        val currentHint = currentHintSeq.toString()
        // The original hint is kept in a view tag so it can be re-converted on style changes
        val cachedBaseHint = host.getTag(TAG_BASE_HINT) as? CharSequence
        val effectiveBaseHint = when {
            cachedBaseHint == null -> {
                host.setTag(TAG_BASE_HINT, currentHintSeq)
                currentHintSeq
            }
            currentHint.isEmpty() -> {
                cachedBaseHint
            }
            else -> {
                val cachedConverted = transliterateChinese(cachedBaseHint.toString(), style)
                if (currentHint == cachedConverted) {
                    cachedBaseHint
                } else {
                    host.setTag(TAG_BASE_HINT, currentHintSeq)
                    currentHintSeq
                }
            }
        }

        val convertedHint = convertKeepingSpans(effectiveBaseHint, style)
        // setHint is skipped when the text already matches, so repeated passes leave unchanged
        // views untouched.
        if (getHint()?.toString() != convertedHint.toString()) {
            setHint(convertedHint)
        }
    }

    /**
     * After this, the next pass treats whatever each view currently shows as its base.
     */
    fun clearScriptTags(root: View?) {
        if (root == null) return
        clearTagsRecursively(root)
    }

    private fun clearTagsRecursively(view: View) {
        view.setTag(TAG_BASE_TEXT, null)
        view.setTag(TAG_BASE_HINT, null)

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                clearTagsRecursively(view.getChildAt(i))
            }
        }
    }

    /**
     * Tags are cleared before conversion, so text set in the old style becomes the source for the
     * new one.
     */
    fun applyStyleChange(root: View?, context: Context) {
        val style = getSavedStyle(context)
        clearScriptTags(root)
        applyToVisibleText(root, style)
    }

    fun applyStyleChangeToActivity(activity: Activity) {
        // A window without a decor view makes this a no-op.
        applyStyleChange(activity.window?.decorView, activity)
    }

    fun applyToVisibleText(root: View?, style: String) {
        if (root == null) return
        applyToVisibleTextRecursively(style, root)
    }

    private fun applyToVisibleTextRecursively(style: String, view: View) {
        // TextInputLayout is not a TextView, so its floating hint is converted here rather than in
        // the branch below.
        if (view is TextInputLayout) {
            applyHintStyleGeneric(
                host = view,
                getHint = { view.hint },
                setHint = { view.hint = it },
                style = style
            )
        }

        if (view is TextView) {
            // Hints of fields inside a TextInputLayout are handled by the layout itself
            if (view.parent !is TextInputLayout) {
                applyHintStyleGeneric(
                    host = view,
                    getHint = { view.hint },
                    setHint = { view.hint = it },
                    style = style
                )
            }

            // The base text is chosen with the same rules as hints: cache when none exists, reuse
            // it for empty text or for our own converted output, and replace it when the text was
            // changed elsewhere.
            val currentSeq = view.text ?: ""
            val currentText = currentSeq.toString()
            val cachedBase = view.getTag(TAG_BASE_TEXT) as? CharSequence
            val effectiveBase = when {
                cachedBase == null -> {
                    view.setTag(TAG_BASE_TEXT, currentSeq)
                    currentSeq
                }
                currentText.isEmpty() -> cachedBase
                else -> {
                    val cachedConverted = transliterateChinese(cachedBase.toString(), style)
                    if (currentText == cachedConverted) {
                        cachedBase
                    } else {
                        view.setTag(TAG_BASE_TEXT, currentSeq)
                        currentSeq
                    }
                }
            }
            val converted = convertKeepingSpans(effectiveBase, style)
            if (view.text?.toString() != converted.toString()) {
                if (view is EditText) {
                    // Keeps the caret near where it was. selectionStart of -1 becomes 0, and a
                    // caret at 5 in text that converts to 3 characters lands at 3.
                    val oldSelection = view.selectionStart.coerceAtLeast(0)
                    view.setText(converted)
                    val newSelection = oldSelection.coerceAtMost(view.text?.length ?: 0)
                    try {
                        view.setSelection(newSelection)
                    } catch (_: Exception) {
                    }
                } else {
                    view.setText(converted)
                }
            }
        }

        // The walk is depth-first: each view is handled before its children.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                applyToVisibleTextRecursively(style, view.getChildAt(i))
            }
        }
    }

    fun applySavedStyleToVisibleText(root: View?, context: Context) {
        applyToVisibleText(root, getSavedStyle(context))
    }

    fun applySavedStyleToActivity(activity: Activity) {
        // Delegates to the style-change path, so tags are cleared too, unlike
        // applySavedStyleToVisibleText, which keeps existing bases.
        applyStyleChangeToActivity(activity)
    }

    @JvmStatic
    fun setStyledText(textView: TextView?, context: Context, rawText: CharSequence?) {
        if (textView == null) return
        val value = rawText ?: ""
        // The unconverted value, or an empty string for null, is stored as base so later passes
        // convert from it instead of from the displayed text.
        textView.setTag(TAG_BASE_TEXT, value)
        val converted = convertKeepingSpans(
            source = value,
            style = getSavedStyle(context)
        )
        if (textView.text?.toString() != converted.toString()) {
            textView.text = converted
        }
    }
}
