/*
 * Updates a counter view with the current text length after each edit, formatting it through a
 * string resource. The two earlier callbacks do nothing.
 */
package com.renvoro.alarm.ui.alarm

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.renvoro.alarm.R

// 字符计数TextWatcher类
class CounterTextWatcher(
    private val counterView: TextView,
    private val activity: AlarmAddActivity
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // 不需要实现
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // 不需要实现
    }

    override fun afterTextChanged(s: Editable?) {
        // A null Editable counts as zero characters.
        val length = s?.length ?: 0
        counterView.text = activity.getString(R.string.tts_input_count, length)
    }
}
