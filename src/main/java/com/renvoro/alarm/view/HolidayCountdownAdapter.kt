/*
 * RecyclerView adapter for holiday countdown rows. submit replaces the whole list, records which
 * entry is the first one still ahead, and triggers a full rebind. Each bound HolidayVH is told
 * whether it is that entry, and is asked to recycle when its view is recycled.
 */
package com.renvoro.alarm.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvoro.alarm.R
import com.renvoro.alarm.utils.ChineseDateUtils

/**
 * 节假日倒计时列表 Adapter
 */
internal class HolidayCountdownAdapter : RecyclerView.Adapter<HolidayVH>() {

    private val items = mutableListOf<ChineseDateUtils.HolidayCountdownEntry>()

    /**
     * Index of the first entry with daysDiff > 0, or -1 when none exists (empty list, or every
     * entry today or past); -1 marks no row.
     */
    private var firstUpcomingIndex = -1

    fun submit(data: List<ChineseDateUtils.HolidayCountdownEntry>) {
        items.clear()
        items.addAll(data)
        // A holiday falling today (daysDiff 0) is not marked as next; for example, diffs [-3, 0,
        // 5] give index 2.
        firstUpcomingIndex = data.indexOfFirst { it.daysDiff > 0 }
        // Full refresh without diffing, so every visible row rebinds and re-evaluates
        // isNextUpcoming.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HolidayVH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_holiday_countdown, parent, false)
        return HolidayVH(v)
    }

    override fun onBindViewHolder(holder: HolidayVH, position: Int) {
        holder.bind(items[position], isNextUpcoming = position == firstUpcomingIndex)
    }

    override fun onViewRecycled(holder: HolidayVH) {
        super.onViewRecycled(holder)
        holder.recycle()
    }

    override fun getItemCount(): Int = items.size
}
