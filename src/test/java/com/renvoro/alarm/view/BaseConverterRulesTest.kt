/*
 * Drives a BaseConverterView hosted in a bare Robolectric activity only by clicking its clear,
 * convert and copy buttons, then checks the input field, the latest toast and the clipboard.
 * Results are written back into the same EditText the number is typed into, so the convert helper
 * clears the card before each case and reads the field afterwards.
 */
package com.renvoro.alarm.view

import android.app.Activity
import android.content.ClipboardManager
import android.widget.EditText
import com.renvoro.alarm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The converter card's input rules: zero, refused input, copying only the results, clearing. */
@RunWith(RobolectricTestRunner::class)
class BaseConverterRulesTest {
    @Test
    fun zeroConvertsBadInputIsRefusedAndCopyTakesOnlyTheResults() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val card = BaseConverterView(activity)
        val input = card.findViewById<EditText>(R.id.base_converter_input)
        // Returns the field's text: the result lines after a conversion, or the typed text
        // unchanged when the input is refused.
        fun convert(text: String): String {
            card.findViewById<android.view.View>(R.id.btn_converter_clear).performClick()
            input.setText(text)
            card.findViewById<android.view.View>(R.id.btn_convert).performClick()
            return input.text.toString()
        }
        // 2147483648 is one past the largest Int and gets the same refusal toast as 12a.
        for ((text, toast) in listOf("" to "请输入十进制数字", "-5" to "请输入非负整数", "12a" to "请输入有效的数字", "2147483648" to "请输入有效的数字")) {
            assertEquals(text, convert(text))
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertTrue(input.isEnabled)
        }
        val zero = convert("0")
        for (line in listOf("二进制为:0", "四进制为:0", "八进制为:0", "十六进制为:0", "三十二进制为:0")) assertTrue(zero, zero.contains(line))
        assertEquals("二进制为:1010\n四进制为:22", convert("10").lines().subList(1, 3).joinToString("\n"))

        card.findViewById<android.view.View>(R.id.btn_converter_copy).performClick()
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // Copy follows the conversion of 10, so the clipboard ends with its base-32 digit a.
        assertTrue(clip, clip.endsWith("三十二进制为:a"))

        card.findViewById<android.view.View>(R.id.btn_converter_clear).performClick()
        assertEquals("" to null, input.text.toString() to input.tag)
        assertTrue(input.isEnabled)
        assertTrue(input.isCursorVisible)
    }
}
