/*
 * Draws each day cell of a haibin CalendarView week row: a rounded background for today or the
 * selected day, the day number raised above the base line, and a lunar subtitle below it. The base
 * class calls onDrawSelected for the selected cell's background and onDrawText for every cell's
 * text. Today's background is drawn in onDrawText instead, so today keeps its own style even when
 * it is selected. The subtitle text and its paint come from priority helpers that look at the
 * solar term, festivals, scheme and lunar date. Every subtitle passes through cs before it is
 * drawn.
 */
package com.renvoro.alarm.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.ContextCompat
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.LunarCalendar
import com.haibin.calendarview.WeekView
import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil

class CustomWeekView(context: Context) : WeekView(context) {

    /**
     * 单元格内边距
     */
    private val cellPadding = dipToPx(3f).toFloat()
    /**
     * 背景圆角半径
     */
    private val todayRadius = dipToPx(8f).toFloat()
    /**
     * 选中背景
     */
    private val selectedBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.calendar_selected_bg)
    }

    /**
     * 今日背景
     */
    private val todayBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.calendar_today_bg)
    }

    /**
     * 今日文字
     */
    private val todayTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = ContextCompat.getColor(context, R.color.calendar_today_text)
        isFakeBoldText = true
    }

    /**
     * 今日农历文字
     */
    private val todayLunarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = ContextCompat.getColor(context, R.color.calendar_today_lunar_text)
    }

    /**
     * 传统/公历节日农历文字
     */
    private val festivalLunarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = ContextCompat.getColor(context, R.color.calendar_festival_text)
    }

    /**
     * 节气农历文字
     */
    private val solarTermLunarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = ContextCompat.getColor(context, R.color.calendar_solar_term_text)
    }

    /**
     * 有节日或节气时选中日期的农历文字颜色
     */
    private val purpleLunarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = 0xFF9C27B0.toInt()
    }

    private fun cs(text: String?) = ChineseScriptUtil.convertText(context, text ?: "")

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 3dp at density 2.75
     * gives 8.25 + 0.5 = 8.75, which truncates to 8px.
     */
    private fun dipToPx(dp: Float): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    /**
     * Left empty so no scheme marker is drawn. Scheme text shows up in the lunar subtitle instead.
     */
    override fun onDrawScheme(canvas: Canvas, calendar: Calendar, x: Int) {}

    override fun onDrawSelected(canvas: Canvas, calendar: Calendar, x: Int, hasScheme: Boolean): Boolean {
        // Today is skipped here because onDrawText paints today's background with todayBgPaint.
        // Drawing the selected background here as well would put two fills on the same cell.
        if (calendar.isCurrentDay) {
            return false  // 由 onDrawText 统一处理绘制
        }
        val rect = RectF(x + cellPadding, cellPadding, mItemWidth + x - cellPadding, mItemHeight - cellPadding)
        canvas.drawRoundRect(rect, todayRadius, todayRadius, selectedBgPaint)
        return true
    }

    override fun onDrawText(canvas: Canvas, calendar: Calendar, x: Int, hasScheme: Boolean, isSelected: Boolean) {
        val centerX = x + mItemWidth / 2f

        // 基于 mItemHeight 的垂直偏移
        val dayOffset = -mItemHeight / 6f              // 数字上移
        val lunarOffset = mItemHeight / 10f             // 农历微调

        val dayY = mTextBaseLine + dayOffset
        val lunarY = mTextBaseLine + lunarOffset

        // Checked before isSelected, so a selected today still uses the today paints and
        // background.
        if (calendar.isCurrentDay) {
            val rect = RectF(x + cellPadding, cellPadding, mItemWidth + x - cellPadding, mItemHeight - cellPadding)
            canvas.drawRoundRect(rect, todayRadius, todayRadius, todayBgPaint)

            // Sizes are copied from the base-class paints on every draw, so the custom paints
            // follow whatever text sizes the view is configured with.
            todayTextPaint.textSize = mCurDayTextPaint.textSize
            canvas.drawText(calendar.day.toString(), centerX, dayY, todayTextPaint)

            todayLunarPaint.textSize = mCurDayLunarTextPaint.textSize
            canvas.drawText(cs(resolveLunarLabel(calendar)), centerX, lunarY, todayLunarPaint)
        } else if (isSelected) {
            // 选中背景已由 onDrawSelected 绘制，这里只绘制文字
            canvas.drawText(calendar.day.toString(), centerX, dayY, mSelectTextPaint)

            drawSelectedLunar(canvas, calendar, centerX, lunarY)
        } else {
            canvas.drawText(calendar.day.toString(), centerX, dayY,
                if (calendar.isCurrentDay) mCurDayTextPaint else mCurMonthTextPaint)

            // Picks the colour by solar term, festival or scheme. Its text comes from
            // resolveLunarLabel, which uses the same priority.
            val lunarPaint = resolveLunarPaint(calendar)
            lunarPaint.textSize = mCurMonthLunarTextPaint.textSize
            canvas.drawText(cs(resolveLunarLabel(calendar)), centerX, lunarY, lunarPaint)
        }
    }

    /**
     * 绘制选中日期的农历副标题
     */
    private fun drawSelectedLunar(canvas: Canvas, calendar: Calendar, centerX: Float, lunarY: Float) {
        val hasFestival = hasFestivalOrSolarTerm(calendar)
        val fullDisplayText = resolveSelectedLunarText(calendar)
        // A day with a festival, solar term or scheme uses the purple paint at the base selected
        // size. Otherwise the shared selected paint is shrunk and tinted.
        val paint = if (hasFestival) purpleLunarPaint else mSelectedLunarTextPaint

        if (!hasFestival) {
            // mSelectedLunarTextPaint belongs to the base class, so its size and colour are
            // restored after drawing. Without the restore, each redraw would shrink it again: 12 →
            // 10.2 → 8.67.
            val originalSize = paint.textSize
            val originalColor = paint.color
            paint.textSize = originalSize * 0.85f
            paint.color = ContextCompat.getColor(context, R.color.fruit_pink)
            canvas.drawText(cs(fullDisplayText), centerX, lunarY, paint)
            paint.textSize = originalSize
            paint.color = originalColor
        } else {
            purpleLunarPaint.textSize = mSelectedLunarTextPaint.textSize
            canvas.drawText(cs(fullDisplayText), centerX, lunarY, purpleLunarPaint)
        }
    }

    /**
     * 选中日期的文字：标记 > 传统节日 > 公历节日 > 节气 > 完整农历
     */
    private fun resolveSelectedLunarText(calendar: Calendar): String {
        // Unlike resolveLunarLabel, the scheme wins here, and plain days get the full lunar text
        // rather than the short label.
        if (!calendar.scheme.isNullOrEmpty()) return calendar.scheme
        if (!calendar.traditionFestival.isNullOrEmpty()) return calendar.traditionFestival
        if (!calendar.gregorianFestival.isNullOrEmpty()) return calendar.gregorianFestival
        if (!calendar.solarTerm.isNullOrEmpty()) return calendar.solarTerm
        val lunarCal = calendar.lunarCalendar
        if (lunarCal != null) {
            // The leap flag is 1 only when the calendar's leap month equals this lunar month. For
            // example, leapMonth 4 with lunar month 4 passes 1.
            return LunarCalendar.getFullLunarText(lunarCal.month, lunarCal.day,
                if (calendar.leapMonth == lunarCal.month) 1 else 0)
        }
        // Falls back to the short lunar string, or an empty string when both the lunar calendar
        // and the lunar string are null.
        return calendar.lunar ?: ""
    }

    /**
     * 农历显示优先级：节气 > 节日 > 普通
     */
    private fun resolveLunarLabel(calendar: Calendar): String {
        // Used for today and for unselected days. Here a solar term outranks festivals, and the
        // scheme comes last.
        if (!calendar.solarTerm.isNullOrEmpty()) return calendar.solarTerm
        if (!calendar.traditionFestival.isNullOrEmpty()) return calendar.traditionFestival
        if (!calendar.gregorianFestival.isNullOrEmpty()) return calendar.gregorianFestival
        if (!calendar.scheme.isNullOrEmpty()) return calendar.scheme
        return calendar.lunar ?: ""
    }

    /**
     * 未选中日期农历文字颜色：节气 > 其他节日 > 默认
     */
    private fun resolveLunarPaint(calendar: Calendar): Paint {
        if (!calendar.solarTerm.isNullOrEmpty()) {
            solarTermLunarPaint.textSize = mCurMonthLunarTextPaint.textSize
            return solarTermLunarPaint
        }
        if (hasFestival(calendar)) {
            festivalLunarPaint.textSize = mCurMonthLunarTextPaint.textSize
            return festivalLunarPaint
        }
        // Reached only when there is no solar term, festival or scheme. The current-day lunar
        // paint is used for today; otherwise the month paint is used.
        return mCurDayLunarTextPaint.takeIf { calendar.isCurrentDay } ?: mCurMonthLunarTextPaint
    }

    /**
     * A non-empty scheme counts as a festival, so it takes the festival colour and, on selected
     * days, the purple paint.
     */
    private fun hasFestival(calendar: Calendar): Boolean =
        !calendar.traditionFestival.isNullOrEmpty() ||
        !calendar.gregorianFestival.isNullOrEmpty() ||
        !calendar.scheme.isNullOrEmpty()

    private fun hasFestivalOrSolarTerm(calendar: Calendar): Boolean =
        hasFestival(calendar) || !calendar.solarTerm.isNullOrEmpty()
}
