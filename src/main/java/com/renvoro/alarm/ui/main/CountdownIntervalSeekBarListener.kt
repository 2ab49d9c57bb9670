/*
 * Refreshes a text label whenever a countdown seek bar moves, whether the user or code moved it.
 * The progress is mapped to an interval by ToolsFragment and shown as the fragment's announcement
 * label.
 */
package com.renvoro.alarm.ui.main

import android.widget.SeekBar
import android.widget.TextView

class CountdownIntervalSeekBarListener(
    private val intervalValueText: TextView,
    private val fragment: ToolsFragment
) : SeekBar.OnSeekBarChangeListener {
    
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        val value = ToolsFragment.countdownProgressToInterval(progress)
        intervalValueText.text = fragment.cs(fragment.announceIntervalLabel(value))
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
