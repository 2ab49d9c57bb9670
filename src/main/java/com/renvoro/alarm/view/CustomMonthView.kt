/*
 * Draws each day cell of the calendar library's month grid: a rounded background for the selected
 * day or today, the day number, and a secondary label under it. onDrawSelected paints the selected
 * background for every day except today, and onDrawText then draws the text, giving today its own
 * background and paints. The label comes from resolveLunarLabel, or from resolveSelectedLunarText
 * for the selected day, and resolveLunarPaint picks its color, putting solar terms before
 * festivals and scheme text. Every label passes through ChineseScriptUtil.convertText before
 * drawing. Several paints are shared, so their textSize is set right before each draw.
 */
package com.renvoro.alarm.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.ContextCompat
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.LunarCalendar
import com.haibin.calendarview.MonthView
import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil

class CustomMonthView(context: Context) : MonthView(context) {

    /**
     * Inset applied to all four sides of a cell's background rectangle; todayRadius is the corner
     * radius for both the selected and the today backgrounds.
     */
    private val cellPadding = dipToPx(3f)
    private val todayRadius = dipToPx(8f)

    private val selectedBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.calendar_selected_bg)
    }

    private val todayBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.calendar_today_bg)
    }

    private val todayTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = ContextCompat.getColor(context, R.color.calendar_today_text)
        isFakeBoldText = true
    }

    private val todayLunarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = ContextCompat.getColor(context, R.color.calendar_today_lunar_text)
    }

    private val festivalLunarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = ContextCompat.getColor(context, R.color.calendar_festival_text)
    }

    private val solarTermLunarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = ContextCompat.getColor(context, R.color.calendar_solar_term_text)
    }

    private fun convertChineseScript(text: String?): String =
        ChineseScriptUtil.convertText(context, text.orEmpty())

    private fun dipToPx(dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 2.75, 3dp gives
        // 8.25 + 0.5 = 8.75, so 8 px.
        return (dpValue * scale + 0.5f).toInt()
    }

    override fun onDrawSelected(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean): Boolean {
        // Today is highlighted in onDrawText instead
        if (calendar.isCurrentDay) return false

        val rect = RectF(
            (x + cellPadding).toFloat(),
            (y + cellPadding).toFloat(),
            (x + mItemWidth - cellPadding).toFloat(),
            (y + mItemHeight - cellPadding).toFloat()
        )
        canvas.drawRoundRect(rect, todayRadius.toFloat(), todayRadius.toFloat(), selectedBgPaint)
        return true
    }

    override fun onDrawScheme(canvas: Canvas, calendar: Calendar, x: Int, y: Int) {}

    override fun onDrawText(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean, isSelected: Boolean) {
        // dayTop lifts the day number by a sixth of the cell height and lunarY drops the label a
        // tenth below the baseline: with mItemHeight 60, the number sits 10 px higher and the
        // label 6 px lower.
        val cx = x + mItemWidth / 2f
        val dayTop = y - mItemHeight / 6f
        val lunarY = y + mTextBaseLine + mItemHeight / 10f

        if (calendar.isCurrentDay) {
            val rect = RectF(
                (x + cellPadding).toFloat(),
                (y + cellPadding).toFloat(),
                (x + mItemWidth - cellPadding).toFloat(),
                (y + mItemHeight - cellPadding).toFloat()
            )
            canvas.drawRoundRect(rect, todayRadius.toFloat(), todayRadius.toFloat(), todayBgPaint)

            // Takes the size from the library's current-day paint, so today matches the other
            // cells while keeping its own color and bold.
            todayTextPaint.textSize = mCurDayTextPaint.textSize
            canvas.drawText(calendar.day.toString(), cx, mTextBaseLine + dayTop, todayTextPaint)

            todayLunarPaint.textSize = mCurDayLunarTextPaint.textSize
            canvas.drawText(
                convertChineseScript(resolveLunarLabel(calendar)),
                cx,
                lunarY,
                todayLunarPaint
            )
        } else if (isSelected) {
            canvas.drawText(calendar.day.toString(), cx, mTextBaseLine + dayTop, mSelectTextPaint)
            drawSelectedLunar(canvas, calendar, cx, lunarY)
        } else {
            // Days outside the shown month use the other-month paint for the number.
            val dayPaint = if (!calendar.isCurrentMonth) mOtherMonthTextPaint else mCurMonthTextPaint
            canvas.drawText(calendar.day.toString(), cx, mTextBaseLine + dayTop, dayPaint)

            // resolveLunarPaint can hand back one of the library's own paints, so the size is
            // written onto whatever paint comes back.
            val lunarPaint = resolveLunarPaint(calendar)
            lunarPaint.textSize = if (calendar.isCurrentMonth) {
                mCurMonthLunarTextPaint.textSize
            } else {
                mOtherMonthLunarTextPaint.textSize
            }
            canvas.drawText(convertChineseScript(resolveLunarLabel(calendar)), cx, lunarY, lunarPaint)
        }
    }

    /**
     * Draws the selected day's label in one of two styles: plain lunar text or a festival and
     * solar-term label.
     */
    private fun drawSelectedLunar(canvas: Canvas, calendar: Calendar, cx: Float, y: Float) {
        val isSpecialRole = hasFestivalOrSolarTerm(calendar)
        val fullDisplayText = resolveSelectedLunarText(calendar)

        val mainPaint = mSelectedLunarTextPaint

        if (!isSpecialRole) {
            // Full lunar text is longer, so draw it slightly smaller
            val originalSize = mainPaint.textSize
            // The shared selected paint is shrunk to 85% only for this draw and restored at once,
            // so later cells are not drawn smaller.
            mainPaint.textSize = originalSize * 0.85f
            canvas.drawText(convertChineseScript(fullDisplayText), cx, y, mainPaint)
            mainPaint.textSize = originalSize
        } else {
            val rolePaint = resolveLunarPaint(calendar)
            val roleOriginalSize = rolePaint.textSize
            // The role paint takes the selected label size and is restored afterwards, because the
            // same paint also draws unselected cells.
            rolePaint.textSize = mSelectedLunarTextPaint.textSize
            canvas.drawText(convertChineseScript(fullDisplayText), cx, y, rolePaint)
            rolePaint.textSize = roleOriginalSize
        }
    }

    /**
     * Order for the selected day: scheme, traditional festival, Gregorian festival, solar term,
     * full lunar text, short lunar text, then an empty string.
     */
    private fun resolveSelectedLunarText(calendar: Calendar): String =
        when {
            !calendar.scheme.isNullOrEmpty() -> calendar.scheme
            !calendar.traditionFestival.isNullOrEmpty() -> calendar.traditionFestival
            !calendar.gregorianFestival.isNullOrEmpty() -> calendar.gregorianFestival
            !calendar.solarTerm.isNullOrEmpty() -> calendar.solarTerm
            // The leap flag is 1 only when the calendar's leapMonth equals this lunar month
            // number.
            calendar.lunarCalendar != null -> LunarCalendar.getFullLunarText(
                calendar.lunarCalendar.month,
                calendar.lunarCalendar.day,
                if (calendar.leapMonth == calendar.lunarCalendar.month) 1 else 0
            )
            else -> calendar.lunar ?: ""
        }

    /**
     * Unselected cells use a different order: solar term first, scheme last.
     */
    private fun resolveLunarLabel(calendar: Calendar): String =
        when {
            !calendar.solarTerm.isNullOrEmpty() -> calendar.solarTerm
            !calendar.traditionFestival.isNullOrEmpty() -> calendar.traditionFestival
            !calendar.gregorianFestival.isNullOrEmpty() -> calendar.gregorianFestival
            !calendar.scheme.isNullOrEmpty() -> calendar.scheme
            else -> calendar.lunar ?: ""
        }

    private fun resolveLunarPaint(calendar: Calendar): Paint =
        when {
            // Days outside the shown month always use the other-month paint, even on a festival or
            // solar term.
            !calendar.isCurrentMonth -> mOtherMonthLunarTextPaint
            // When a day has both a solar term and a festival, the solar term's color wins; the
            // custom paints take the current-month label size.
            !calendar.solarTerm.isNullOrEmpty() -> solarTermLunarPaint.apply {
                textSize = mCurMonthLunarTextPaint.textSize
            }
            hasFestival(calendar) -> festivalLunarPaint.apply {
                textSize = mCurMonthLunarTextPaint.textSize
            }
            else -> mCurMonthLunarTextPaint
        }

    /**
     * Scheme text counts as a festival here, so it gets the festival color.
     */
    private fun hasFestival(calendar: Calendar): Boolean =
        !calendar.traditionFestival.isNullOrEmpty() ||
            !calendar.gregorianFestival.isNullOrEmpty() ||
            !calendar.scheme.isNullOrEmpty()

    private fun hasFestivalOrSolarTerm(calendar: Calendar): Boolean =
        hasFestival(calendar) || !calendar.solarTerm.isNullOrEmpty()
}
