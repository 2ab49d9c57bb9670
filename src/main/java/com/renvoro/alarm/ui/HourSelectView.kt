/*
 * Builds a grid of 48 checkboxes, one for each whole hour and half hour from 0 to 23, split into
 * four groups of six hours, and converts the selection to and from strings such as "7" and "7:30".
 * Each group has an "all" checkbox that sets every box in its group. Each hour box reports back
 * through updateGroupCheckState, which keeps the four "all" boxes in step. The two lists are
 * filled by hour in setupView, so index i in either list is always hour i.
 */
package com.renvoro.alarm.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.renvoro.alarm.R
import com.renvoro.alarm.utils.LogUtils

class HourSelectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Filled in loop order, so index i is hour i; later code indexes 0..23 directly and needs all
     * 24 entries.
     */
    private val hourCheckBoxes = mutableListOf<CheckBox>()
    private val halfHourCheckBoxes = mutableListOf<CheckBox>()
    private lateinit var dawnAll: CheckBox
    private lateinit var amAll: CheckBox
    private lateinit var pmAll: CheckBox
    private lateinit var nightAll: CheckBox

    init {
        orientation = VERTICAL
        // Inflation must come before setupView, because setupView looks up the group checkboxes
        // and grids inside this layout.
        LayoutInflater.from(context).inflate(R.layout.view_hour_select, this, true)
        setupView()
    }

    private fun setupView() {
        dawnAll = findViewById(R.id.dawnAll)
        amAll = findViewById(R.id.amAll)
        pmAll = findViewById(R.id.pmAll)
        nightAll = findViewById(R.id.nightAll)
        dawnAll.buttonTintList = ContextCompat.getColorStateList(context, R.drawable.checkbox_color_selector)
        amAll.buttonTintList = ContextCompat.getColorStateList(context, R.drawable.checkbox_color_selector)
        pmAll.buttonTintList = ContextCompat.getColorStateList(context, R.drawable.checkbox_color_selector)
        nightAll.buttonTintList = ContextCompat.getColorStateList(context, R.drawable.checkbox_color_selector)
        val dawnGridTop = findViewById<GridLayout>(R.id.dawnGridTop)
        val dawnGridBottom = findViewById<GridLayout>(R.id.dawnGridBottom)
        val amGridTop = findViewById<GridLayout>(R.id.amGridTop)
        val amGridBottom = findViewById<GridLayout>(R.id.amGridBottom)
        val pmGridTop = findViewById<GridLayout>(R.id.pmGridTop)
        val pmGridBottom = findViewById<GridLayout>(R.id.pmGridBottom)
        val nightGridTop = findViewById<GridLayout>(R.id.nightGridTop)
        val nightGridBottom = findViewById<GridLayout>(R.id.nightGridBottom)
        // Each hour takes three grid columns: the whole-hour cell, the half-hour cell, then an
        // optional divider. For example, i = 14 falls in the 12..17 group with offset 2, so it
        // goes to the top grid with baseCol 6, which puts the hour in column 6 and the half hour
        // in column 7.
        for (i in 0..23) {
            val (gridTop, gridBottom, baseHour) = when (i) {
                in 0..5 -> Triple(dawnGridTop, dawnGridBottom, 0)
                in 6..11 -> Triple(amGridTop, amGridBottom, 6)
                in 12..17 -> Triple(pmGridTop, pmGridBottom, 12)
                else -> Triple(nightGridTop, nightGridBottom, 18)
            }
            // Offsets 0 to 2 fill the top grid and 3 to 5 the bottom grid; i = 16 has offset 4, so
            // it goes to the bottom grid with baseCol 3.
            val targetGrid = if (i - baseHour < 3) gridTop else gridBottom

            // 获取当前格子所在的列索引（0-8，每个组占3列）
            val baseCol = (i - baseHour) % 3 * 3

            // 创建整点选项布局
            val hourLayout = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = android.view.Gravity.CENTER_HORIZONTAL
                layoutParams = GridLayout.LayoutParams().apply {
                    // A width of 0 with column weight 1 lets the grid share its width equally
                    // among the weighted columns.
                    width = 0
                    height = LayoutParams.WRAP_CONTENT
                    rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    columnSpec = GridLayout.spec(baseCol, 1, 1f)
                }
            }

            val hourBox = CheckBox(context).apply {
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                buttonTintList = ContextCompat.getColorStateList(context, R.drawable.checkbox_color_selector)
                // This fires on every state change, including the ones made by the group "all"
                // clicks and by setSelectedHours.
                setOnCheckedChangeListener { _, _ ->
                    updateGroupCheckState()
                }
            }

            val hourText = TextView(context).apply {
                text = "${i}点"
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                gravity = android.view.Gravity.CENTER_HORIZONTAL
            }

            hourLayout.addView(hourBox)
            hourLayout.addView(hourText)
            targetGrid.addView(hourLayout)
            hourCheckBoxes.add(hourBox)

            // 创建半点选项布局
            val halfHourLayout = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = android.view.Gravity.CENTER_HORIZONTAL
                layoutParams = GridLayout.LayoutParams().apply {
                    width = 0
                    height = LayoutParams.WRAP_CONTENT
                    rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    columnSpec = GridLayout.spec(baseCol + 1, 1, 1f)
                }
            }

            val halfHourBox = CheckBox(context).apply {
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                buttonTintList = ContextCompat.getColorStateList(context, R.drawable.checkbox_color_selector)
                setOnCheckedChangeListener { _, _ ->
                    updateGroupCheckState()
                }
            }

            val halfHourText = TextView(context).apply {
                text = "${i}点半"
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                gravity = android.view.Gravity.CENTER_HORIZONTAL
            }

            halfHourLayout.addView(halfHourBox)
            halfHourLayout.addView(halfHourText)
            targetGrid.addView(halfHourLayout)
            halfHourCheckBoxes.add(halfHourBox)

            // 在同一行的时间点之间添加分割线
            if ((i - baseHour) % 3 < 2) { // 只在组内前两点之间添加分割线
                val divider = View(context).apply {
                    val lp = GridLayout.LayoutParams().apply {
                        // One density-independent pixel converted to pixels; at density 3.0 the
                        // divider is 3 px wide.
                        width = (1 * context.resources.displayMetrics.density).toInt()
                        height = LayoutParams.MATCH_PARENT
                        rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                        columnSpec = GridLayout.spec(baseCol + 2, 1)
                        setMargins(0, 0, 0, 0)
                    }
                    layoutParams = lp
                    setBackgroundColor(0x40000000)
                }
                targetGrid.addView(divider)
            }
        }

        // 设置全选功能
        dawnAll.setOnClickListener {
            // The state is read once before the loop because each box change runs
            // updateGroupCheckState, which can clear dawnAll partway through; once every box has
            // been set, the last update sets dawnAll checked again.
            val isChecked = dawnAll.isChecked
            for (i in 0..5) {
                hourCheckBoxes[i].isChecked = isChecked
                halfHourCheckBoxes[i].isChecked = isChecked
            }
        }

        // Group boxes use click listeners rather than change listeners, so when
        // updateGroupCheckState sets them in code, it never sets the hour boxes again.
        amAll.setOnClickListener {
            val isChecked = amAll.isChecked
            for (i in 6..11) {
                hourCheckBoxes[i].isChecked = isChecked
                halfHourCheckBoxes[i].isChecked = isChecked
            }
        }

        pmAll.setOnClickListener {
            val isChecked = pmAll.isChecked
            for (i in 12..17) {
                hourCheckBoxes[i].isChecked = isChecked
                halfHourCheckBoxes[i].isChecked = isChecked
            }
        }

        nightAll.setOnClickListener {
            val isChecked = nightAll.isChecked
            for (i in 18..23) {
                hourCheckBoxes[i].isChecked = isChecked
                halfHourCheckBoxes[i].isChecked = isChecked
            }
        }
    }

    private fun updateGroupCheckState() {
        // A group shows as checked only when all 12 of its boxes, six whole hours and six half
        // hours, are checked.
        dawnAll.isChecked = (0..5).all { hourCheckBoxes[it].isChecked && halfHourCheckBoxes[it].isChecked }
        amAll.isChecked = (6..11).all { hourCheckBoxes[it].isChecked && halfHourCheckBoxes[it].isChecked }
        pmAll.isChecked = (12..17).all { hourCheckBoxes[it].isChecked && halfHourCheckBoxes[it].isChecked }
        nightAll.isChecked = (18..23).all { hourCheckBoxes[it].isChecked && halfHourCheckBoxes[it].isChecked }
    }

    /**
     * Output is in hour order, whole hour before half hour; checked 7 and 7:30 give ["7", "7:30"],
     * and nothing checked gives an empty list.
     */
    fun getSelectedHours(): List<String> {
        val selected = mutableListOf<String>()

        // 添加选中的整点和半点
        for (i in 0..23) {
            if (hourCheckBoxes[i].isChecked) {
                selected.add(i.toString())
            }
            if (halfHourCheckBoxes[i].isChecked) {
                selected.add("$i:30")
            }
        }
        LogUtils.d("HourSelectView", "获取选中的时间点: ${selected.joinToString(", ")}")
        return selected
    }

    /**
     * Every box is written, so hours missing from the list are cleared; unknown strings and
     * duplicates have no effect, and "24" checks hour 0.
     */
    fun setSelectedHours(hours: List<String>) {
        LogUtils.d("HourSelectView", "设置时间点: ${hours.joinToString(", ")}")
        for (i in 0..23) {
            val isFullHour = when (i) {
                0 -> hours.contains("0") || hours.contains("24")
                else -> hours.contains(i.toString())
            }
            val isHalfHour = hours.contains("${i}:30")
            
            hourCheckBoxes[i].isChecked = isFullHour
            halfHourCheckBoxes[i].isChecked = isHalfHour
        }
        
        // Change listeners fire only when a state changes, so this call syncs the group boxes even
        // when no hour box changed.
        updateGroupCheckState()
    }
}
