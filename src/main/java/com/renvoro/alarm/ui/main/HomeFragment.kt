/*
 * Runs the home tab: a header with a live date, clock, lunar date, week line and holiday line, a
 * daily quote, a month calendar that marks holidays and solar terms, and an add-alarm button.
 * While the fragment is resumed, a main-thread handler calls updateHomeHeroClock once a second.
 * That call rebuilds the lunar and holiday lines only when the date key in lastHomeHeroInfoDate
 * changes. Nearly every displayed string goes through convertChineseScript before
 * ForegroundColorSpan highlights are applied. Calendar select, month and year listeners reload the
 * day labels through setupHolidayMarks. onResume resets the date key and restarts the tick, while
 * onPause and onDestroyView stop it, and onDestroyView also drops all view references.
 */
package com.renvoro.alarm.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.haibin.calendarview.SolarTermUtil
import com.renvoro.alarm.R
import com.renvoro.alarm.data.local.AlarmPreferences
import com.renvoro.alarm.ui.alarm.AlarmAddActivity
import com.renvoro.alarm.ui.common.AddAlarmButtonHelper
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.ChineseDateUtils
import com.renvoro.alarm.utils.DebounceUtils
import com.renvoro.alarm.utils.HomeDailyQuote
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.StatusBarInsets
import com.renvoro.alarm.view.HolidayCountdownView
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.joda.time.DateTime

class HomeFragment : Fragment() {

    /**
     * View references are set in onViewCreated and cleared in onDestroyView, because the fragment
     * can outlive its view; every later use goes through a null-safe access.
     */
    private var calendarView: CalendarView? = null
    private var calendarTitleView: TextView? = null
    private var tvDaysInfoView: TextView? = null
    private var holidayCountdownView: HolidayCountdownView? = null
    private var addAlarmButtonHelper: AddAlarmButtonHelper? = null

    private var tvHomeHeroDate: TextView? = null
    private var tvHomeHeroTime: TextView? = null
    private var tvHomeHeroLunar: TextView? = null
    private var tvHomeHeroWeek: TextView? = null
    private var tvHomeHeroHoliday: TextView? = null
    private var tvDailyQuote: TextView? = null
    /**
     * Holds the unconverted date string from the last time the lunar and holiday lines were built.
     * An empty value forces a rebuild on the next clock tick.
     */
    private var lastHomeHeroInfoDate = ""
    /**
     * Chooses a 12- or 24-hour clock for formatHomeHeroClockTime. It starts false and is set by
     * refreshDisplayTimeFormat.
     */
    private var displayIs24Hour = false
    private var pendingAudioPermissionCallback: ((Boolean) -> Unit)? = null
    private val audioPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            pendingAudioPermissionCallback?.invoke(granted)
            pendingAudioPermissionCallback = null
        }
    private val homeHeroTimeHandler = Handler(Looper.getMainLooper())
    /**
     * The runnable reschedules itself one second after every run, even when the update throws, so
     * a single failure does not stop the clock. Only removeCallbacks in onPause or onDestroyView
     * ends the loop.
     */
    private val homeHeroTimeRunnable = object : Runnable {
        override fun run() {
            try {
                updateHomeHeroClock()
            } catch (_: Exception) {
            }
            homeHeroTimeHandler.postDelayed(this, 1000L)
        }
    }
    /**
     * Extra top padding in pixels for the header. It is read in onViewCreated before
     * setupHomeHeroEdgeToEdge passes it to StatusBarInsets.
     */
    private var homeHeroContentPaddingTopPx = 0
    /**
     * Lazy, so requireContext runs only on first use, which happens from onResume after the
     * fragment is attached.
     */
    private val alarmPreferences by lazy { AlarmPreferences(requireContext().applicationContext) }

    /**
     * Returns the text unchanged while detached, because the conversion needs a Context.
     */
    private fun convertChineseScript(text: String): String {
        val ctx = context ?: return text
        return ChineseScriptUtil.convertText(ctx, text)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * The padding value must be read before setupHomeHeroEdgeToEdge runs, since that call applies
     * it. The header fields set by setupHomeHero are filled before onResume starts the clock.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupCalendarCard(view)
        holidayCountdownView = view.findViewById(R.id.holidayCountdownView)
        applyHolidayCountdownVisibility()
        setupTouchListeners(view)
        // The button is optional in the layout. Its helper receives a lambda that opens
        // AlarmAddActivity and ignores any failure to start it.
        view.findViewById<FloatingActionButton>(R.id.btnAddAlarm)?.let { fab ->
            addAlarmButtonHelper = AddAlarmButtonHelper(this, fab) {
                try {
                    startActivity(Intent(requireContext(), AlarmAddActivity::class.java))
                } catch (_: Exception) {
                }
            }
            addAlarmButtonHelper?.init()
        }
        setupHomeHero(view)
        setupDailyQuote(view)
        homeHeroContentPaddingTopPx = resources.getDimensionPixelSize(R.dimen.main_tab_hero_status_content_padding)
        setupHomeHeroEdgeToEdge(view)
    }

    private fun setupDailyQuote(view: View) {
        tvDailyQuote = view.findViewById(R.id.tv_daily_quote)
        updateDailyQuote()
    }

    private fun updateDailyQuote() {
        val ctx = context ?: return
        val quote = HomeDailyQuote.quoteForToday(ctx)
        // Wraps the converted quote in straight double quotes.
        tvDailyQuote?.text = "\"${convertChineseScript(quote)}\""
    }

    private fun setupHomeHeroEdgeToEdge(view: View) {
        val heroRoot = view.findViewById<View>(R.id.home_hero_root) ?: return
        StatusBarInsets.applyTopPadding(heroRoot, homeHeroContentPaddingTopPx)
    }

    private fun setupHomeHero(view: View) {
        tvHomeHeroDate = view.findViewById(R.id.tv_home_hero_date)
        tvHomeHeroTime = view.findViewById(R.id.tv_home_hero_time)
        tvHomeHeroLunar = view.findViewById(R.id.tv_home_hero_lunar)
        tvHomeHeroWeek = view.findViewById(R.id.tv_home_hero_week)
        tvHomeHeroHoliday = view.findViewById(R.id.tv_home_hero_holiday)
    }

    /**
     * Sets the date, clock and week lines on every call. The date key is the unconverted formatted
     * date, so the script setting never causes a false date change. The lunar and holiday lines
     * are rebuilt only when that key differs from the stored one.
     */
    private fun updateHomeHeroClock() {
        val cal = java.util.Calendar.getInstance()
        val dateFmt = SimpleDateFormat("yyyy年M月d日", Locale.CHINA)
        tvHomeHeroDate?.text = convertChineseScript(dateFmt.format(cal.time))
        tvHomeHeroTime?.text = convertChineseScript(ChineseDateUtils.formatHomeHeroClockTime(displayIs24Hour))
        val weekdayFmt = SimpleDateFormat("EEEE", Locale.CHINA)
        // Week numbering follows the week rules of the default locale, because the Calendar comes
        // from getInstance().
        val weekOfYear = cal.get(java.util.Calendar.WEEK_OF_YEAR)
        tvHomeHeroWeek?.text = highlightWeekLine("${weekdayFmt.format(cal.time)} | 第${weekOfYear}周")
        val dateKey = dateFmt.format(cal.time)
        if (dateKey != lastHomeHeroInfoDate) {
            lastHomeHeroInfoDate = dateKey
            updateHomeHeroInfo()
        }
    }

    /**
     * days comes from getMainHolidayLineText. A value of 0 selects the "today" highlight,
     * Int.MAX_VALUE means no holiday is coming, and any other value highlights the countdown
     * number. Any exception logs the error and shows placeholder text on both lines.
     */
    private fun updateHomeHeroInfo() {
        try {
            val now = DateTime.now()
            val lunarInfo = ChineseDateUtils.solar2Lunar(now)
            val lunarRaw = "农历 ${lunarInfo.lunarMonthChineseName}月${lunarInfo.lunarDayChineseName} | " +
                "${lunarInfo.ganZhiYear}${lunarInfo.animal}年 · ${lunarInfo.ganZhiMonth}月 · ${lunarInfo.ganZhiDay}日"
            tvHomeHeroLunar?.text = convertChineseScript(lunarRaw)

            val (holidayText, days) = ChineseDateUtils.getMainHolidayLineText()
            tvHomeHeroHoliday?.text = when (days) {
                0 -> highlightTodayLabels(holidayText)
                Int.MAX_VALUE -> convertChineseScript("暂无临近节日")
                else -> highlightCountdownDays(holidayText, days)
            }
        } catch (e: Exception) {
            LogUtils.e("HomeFragment", "获取农历信息失败", e)
            tvHomeHeroLunar?.text = convertChineseScript("农历 -- | --")
            tvHomeHeroHoliday?.text = convertChineseScript("--")
        }
    }

    /**
     * Colors the first occurrence of the day count inside the converted text. For days = 12, the
     * span covers the first "12" found. It returns plain text when days ≤ 0, when detached, or
     * when the number is not found.
     */
    private fun highlightCountdownDays(fullText: String, days: Int): CharSequence {
        val converted = convertChineseScript(fullText)
        if (days <= 0) return converted
        val ctx = context ?: return converted
        val daysStr = days.toString()
        val start = converted.indexOf(daysStr)
        if (start < 0) return converted
        val spannable = android.text.SpannableString(converted)
        val accent = ContextCompat.getColor(ctx, R.color.fruit_pink)
        spannable.setSpan(
            ForegroundColorSpan(accent),
            start,
            start + daysStr.length,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannable
    }

    /**
     * Colors everything after a leading "今天是". Without that prefix it colors the whole string, and
     * an empty string gets no span.
     */
    private fun highlightTodayLabels(fullText: String): CharSequence {
        val converted = convertChineseScript(fullText)
        val ctx = context ?: return converted
        val spannable = android.text.SpannableString(converted)
        val pink = ContextCompat.getColor(ctx, R.color.fruit_pink)
        val prefix = "今天是"
        val start = if (converted.startsWith(prefix)) prefix.length else 0
        if (start < converted.length) {
            spannable.setSpan(
                ForegroundColorSpan(pink),
                start,
                converted.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannable
    }

    /**
     * Colors the character after "星期" and the digits between "第" and the next "周" or "週". For "星期三
     * | 第12周", index 2 ("三") and indices 7–9 ("12") are colored.
     */
    private fun highlightWeekLine(fullText: String): CharSequence {
        val converted = convertChineseScript(fullText)
        val ctx = context ?: return converted
        val spannable = android.text.SpannableString(converted)
        val pink = ContextCompat.getColor(ctx, R.color.fruit_pink)
        val weekdayIdx = converted.indexOf("星期")
        if (weekdayIdx >= 0) {
            val xStart = weekdayIdx + 2
            if (xStart < converted.length) {
                spannable.setSpan(
                    ForegroundColorSpan(pink),
                    xStart,
                    xStart + 1,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        val diIdx = converted.indexOf("第")
        if (diIdx >= 0) {
            // Takes whichever form, simplified or traditional, first follows "第". It yields -1
            // when neither follows.
            val zhouIdx = listOf(converted.indexOf("周"), converted.indexOf("週"))
                .filter { it > diIdx }
                .minOrNull() ?: -1
            // Requires at least one character between "第" and the week character before adding a
            // span.
            if (zhouIdx > diIdx + 1) {
                spannable.setSpan(
                    ForegroundColorSpan(pink),
                    diIdx + 1,
                    zhouIdx,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        return spannable
    }

    /**
     * Works in two steps. The cached preference redraws the clock at once. Then a coroutine tied
     * to the view lifecycle takes the first emission of alarmSettings, falls back to the cache if
     * that fails, and redraws again.
     */
    private fun refreshDisplayTimeFormat() {
        displayIs24Hour = alarmPreferences.getIs24HourFormatCached()
        try {
            updateHomeHeroClock()
        } catch (_: Exception) {
        }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                displayIs24Hour = alarmPreferences.alarmSettings.first().is24HourFormat
            } catch (_: Exception) {
                displayIs24Hour = alarmPreferences.getIs24HourFormatCached()
            }
            try {
                updateHomeHeroClock()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Rebuilds every piece of text that depends on display settings. updateHomeHeroInfo is called
     * directly because the script change alters text even when the date key has not changed.
     */
    fun onDisplaySettingsChanged() {
        refreshDisplayTimeFormat()
        view?.let { ChineseScriptUtil.applyStyleChange(it, requireContext()) }
        refreshCalendarCard()
        try {
            holidayCountdownView?.refreshLocalizedDisplay()
        } catch (_: Exception) {
        }
        applyHolidayCountdownVisibility()
        try {
            updateHomeHeroClock()
        } catch (_: Exception) {
        }
        try {
            updateHomeHeroInfo()
        } catch (_: Exception) {
        }
        try {
            updateDailyQuote()
        } catch (_: Exception) {
        }
    }

    /**
     * Always sets the countdown view visible.
     */
    private fun applyHolidayCountdownVisibility() {
        holidayCountdownView?.visibility = View.VISIBLE
    }

    /**
     * Redraws the calendar and reloads its day labels for the selected month. When nothing is
     * selected, or the year or month is not positive, it uses the calendar's current year or month
     * instead.
     */
    private fun refreshCalendarCard() {
        val titleView = calendarTitleView ?: return
        val calendarViewRef = calendarView
        val calendar = calendarViewRef?.selectedCalendar
        updateCalendarTitle(titleView, calendar)
        try {
            calendarViewRef?.update()
        } catch (_: Exception) {
        }
        val calendarView = this.calendarView ?: return
        val year = if (calendar?.year != null && calendar.year > 0) {
            calendar.year
        } else {
            calendarView.curYear
        }
        val month = if (calendar?.month != null && calendar.month > 0) {
            calendar.month
        } else {
            calendarView.curMonth
        }
        if (year > 0 && month > 0) {
            setupHolidayMarks(calendarView, year, month)
        }
    }

    /**
     * Clearing lastHomeHeroInfoDate makes the next clock update rebuild the lunar and holiday
     * lines. removeCallbacks before post keeps exactly one tick loop running, even if onResume
     * runs again without an onPause in between.
     */
    override fun onResume() {
        super.onResume()
        view?.let { ChineseScriptUtil.applyStyleChange(it, requireContext()) }
        refreshDisplayTimeFormat()
        refreshCalendarCard()
        try {
            holidayCountdownView?.refreshLocalizedDisplay()
        } catch (_: Exception) {
        }
        applyHolidayCountdownVisibility()
        updateDailyQuote()
        lastHomeHeroInfoDate = ""
        homeHeroTimeHandler.removeCallbacks(homeHeroTimeRunnable)
        updateHomeHeroClock()
        homeHeroTimeHandler.post(homeHeroTimeRunnable)
    }

    /**
     * Stops the one-second tick while the fragment is not in the foreground.
     */
    override fun onPause() {
        homeHeroTimeHandler.removeCallbacks(homeHeroTimeRunnable)
        super.onPause()
    }

    /**
     * A touch on the background clears focus from whichever view has it. Returning false leaves
     * the event to normal handling, so scrolling still works.
     */
    private fun setupTouchListeners(view: View) {
        view.findViewById<CoordinatorLayout>(R.id.home_coordinator_layout)?.setOnTouchListener { _, _ ->
            activity?.currentFocus?.clearFocus()
            false
        }
        view.findViewById<NestedScrollView>(R.id.home_scroll_view)?.setOnTouchListener { _, _ ->
            activity?.currentFocus?.clearFocus()
            false
        }
    }

    /**
     * Configures single-select mode with no initial selection and weeks starting on Sunday. Any
     * exception from these setup calls is ignored.
     */
    private fun setupCalendarCard(view: View) {
        val calendarView = view.findViewById<CalendarView>(R.id.calendarView)
        this.calendarView = calendarView
        val calendarTitle = view.findViewById<TextView>(R.id.calendarTitle)
        calendarTitleView = calendarTitle
        val tvDaysInfo = view.findViewById<TextView>(R.id.tvDaysInfo)
        tvDaysInfoView = tvDaysInfo

        try {
            calendarView.setSelectSingleMode()
            calendarView.clearSingleSelect()
            calendarView.setWeekStarWithSun()
        } catch (_: Exception) {
        }

        updateCalendarTitle(calendarTitle, calendarView.selectedCalendar)
        tvDaysInfo.visibility = View.GONE

        // The debounced today button scrolls the calendar back to the current date and hides the
        // day-distance text.
        with(DebounceUtils) {
            view.findViewById<View>(R.id.fl_today).setOnDebounceClickListener {
                calendarView.scrollToCurrent()
                tvDaysInfo.visibility = View.GONE
            }
        }

        // Only a selection with isClick true shows the day-distance text. Any other selection
        // hides that text and clears all selection modes, so no day stays highlighted without a
        // tap.
        calendarView.setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
            override fun onCalendarOutOfRange(calendar: Calendar) {}
            override fun onCalendarSelect(calendar: Calendar, isClick: Boolean) {
                updateCalendarTitle(calendarTitle, calendar)
                if (isClick) {
                    updateDaysInfo(tvDaysInfo, calendar, true)
                } else {
                    tvDaysInfo.visibility = View.GONE
                }
                if (!isClick) {
                    try {
                        calendarView.clearSelectRange()
                        calendarView.clearMultiSelect()
                        calendarView.clearSingleSelect()
                    } catch (_: Exception) {
                    }
                }
            }
        })

        // Reloads the labels for the new year, using the selected month when it is positive and
        // the calendar's current month otherwise.
        calendarView.setOnYearChangeListener { year ->
            updateCalendarTitle(calendarTitle, calendarView.selectedCalendar)
            tvDaysInfo.visibility = View.GONE
            val selectedCalendar = calendarView.selectedCalendar
            val month = selectedCalendar?.month?.takeIf { it > 0 } ?: calendarView.curMonth
            setupHolidayMarks(calendarView, year, month)
            try {
                calendarView.clearSelectRange()
                calendarView.clearMultiSelect()
                calendarView.clearSingleSelect()
            } catch (_: Exception) {
            }
        }

        // Builds a throwaway Calendar set to day 1 of the shown month only to produce the title.
        // It then reloads that month's labels and clears any selection.
        calendarView.setOnMonthChangeListener(object : CalendarView.OnMonthChangeListener {
            override fun onMonthChange(year: Int, month: Int) {
                val temp = Calendar()
                temp.year = year
                temp.month = month
                temp.day = 1
                updateCalendarTitle(calendarTitle, temp)
                tvDaysInfo.visibility = View.GONE
                setupHolidayMarks(calendarView, year, month)
                try {
                    calendarView.clearSelectRange()
                    calendarView.clearMultiSelect()
                    calendarView.clearSingleSelect()
                } catch (_: Exception) {
                }
            }
        })

        // Posted so it runs after the view is laid out. Year and month fall back to the system
        // date when not positive; java.util.Calendar months start at 0, hence the +1.
        calendarView.post {
            val initialCalendar = calendarView.selectedCalendar
            val initialYear = initialCalendar?.year ?: calendarView.curYear
            val initialMonth = initialCalendar?.month ?: calendarView.curMonth
            if (initialYear > 0 && initialMonth > 0) {
                setupHolidayMarks(calendarView, initialYear, initialMonth)
            } else {
                val nowCalendar = java.util.Calendar.getInstance()
                setupHolidayMarks(
                    calendarView,
                    nowCalendar.get(java.util.Calendar.YEAR),
                    nowCalendar.get(java.util.Calendar.MONTH) + 1
                )
            }
        }
    }

    /**
     * Shows how far a tapped day is from today, for example "15日还剩下3天" in pink or "15日已过去2天" in
     * gray. The day count is also enlarged to 14dp. The view is hidden for non-click calls, for
     * today and on any exception.
     */
    private fun updateDaysInfo(tvDaysInfo: TextView, calendar: Calendar, isUserClick: Boolean) {
        try {
            if (!isUserClick) {
                tvDaysInfo.visibility = View.GONE
                return
            }
            val today = java.util.Calendar.getInstance()
            val todayYear = today.get(java.util.Calendar.YEAR)
            val todayMonth = today.get(java.util.Calendar.MONTH) + 1
            val todayDay = today.get(java.util.Calendar.DAY_OF_MONTH)

            val selectedYear = calendar.year
            val selectedMonth = calendar.month
            val selectedDay = calendar.day

            val isToday = selectedYear == todayYear &&
                selectedMonth == todayMonth &&
                selectedDay == todayDay

            if (isToday) {
                tvDaysInfo.visibility = View.GONE
                return
            }

            // Both dates are set to local midnight so that only the day difference remains.
            val todayCal = java.util.Calendar.getInstance().apply {
                set(java.util.Calendar.YEAR, todayYear)
                set(java.util.Calendar.MONTH, todayMonth - 1)
                set(java.util.Calendar.DAY_OF_MONTH, todayDay)
                set(java.util.Calendar.HOUR_OF_DAY, 0)
                set(java.util.Calendar.MINUTE, 0)
                set(java.util.Calendar.SECOND, 0)
                set(java.util.Calendar.MILLISECOND, 0)
            }
            val selectedCal = java.util.Calendar.getInstance().apply {
                set(java.util.Calendar.YEAR, selectedYear)
                set(java.util.Calendar.MONTH, selectedMonth - 1)
                set(java.util.Calendar.DAY_OF_MONTH, selectedDay)
                set(java.util.Calendar.HOUR_OF_DAY, 0)
                set(java.util.Calendar.MINUTE, 0)
                set(java.util.Calendar.SECOND, 0)
                set(java.util.Calendar.MILLISECOND, 0)
            }

            val diffInMillis = selectedCal.timeInMillis - todayCal.timeInMillis
            // Both calendars sit at local midnight, so the difference is a whole number of days.
            // For example, 3 days ahead gives 259,200,000 ms / 86,400,000 = 3. Rounding absorbs a
            // daylight-saving day shorter or longer than 24 hours.
            val diffInDays = Math.round(diffInMillis / (1000.0 * 60 * 60 * 24)).toInt()

            tvDaysInfo.visibility = View.VISIBLE
            val clickedDayOfMonth = selectedDay

            val ctx = context ?: return
            val grayColor = ContextCompat.getColor(ctx, R.color.fruit_muted_foreground)
            val pinkColor = ContextCompat.getColor(ctx, R.color.fruit_pink)

            val fullText: String
            val daysNumStr: String
            val suffixColor: Int
            // A zero difference cannot reach here because today returned earlier, so the else
            // branch handles past days.
            if (diffInDays > 0) {
                fullText = convertChineseScript("${clickedDayOfMonth}日还剩下${diffInDays}天")
                daysNumStr = diffInDays.toString()
                suffixColor = pinkColor
            } else {
                fullText = convertChineseScript("${clickedDayOfMonth}日已过去${-diffInDays}天")
                daysNumStr = (-diffInDays).toString()
                suffixColor = grayColor
            }

            val spannable = android.text.SpannableString(fullText)
            spannable.setSpan(
                ForegroundColorSpan(suffixColor),
                0,
                fullText.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // lastIndexOf is used because the day of month comes first and can match. In
            // "3日还剩下3天", the first "3" is the date, and the last one is the count that gets
            // enlarged.
            val lastDaysIndex = fullText.lastIndexOf(daysNumStr)
            if (lastDaysIndex >= 0) {
                val spanStart = lastDaysIndex
                val spanEnd = lastDaysIndex + daysNumStr.length
                spannable.setSpan(
                    android.text.style.AbsoluteSizeSpan(14, true),
                    spanStart,
                    spanEnd,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            tvDaysInfo.text = spannable
        } catch (e: Exception) {
            tvDaysInfo.visibility = View.GONE
        }
    }

    /**
     * Builds a label map for every real day of the month. A holiday name is used if it has 1–4
     * characters, otherwise a solar term of that length, otherwise nothing. The loop breaks past
     * the month's last day; for February 2023 it stops after day 28. A failing day is skipped
     * without affecting the others.
     */
    private fun setupHolidayMarks(calendarView: CalendarView, year: Int, month: Int) {
        val schemeMap = HashMap<String, Calendar>()
        val solarTermIndex = buildSolarTermIndex(year)
        for (day in 1..31) {
            try {
                val calendar = Calendar()
                calendar.year = year
                calendar.month = month
                calendar.day = day
                val calendarInstance = java.util.Calendar.getInstance()
                calendarInstance.set(year, month - 1, 1)
                val maxDay = calendarInstance.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
                if (day > maxDay) break

                val holidayName = getHolidayNameForDate(year, month, day)
                // Produces the yyyyMMdd key used by buildSolarTermIndex. For example, 2024-3-5
                // becomes "20240305".
                val dateKey = String.format("%04d%02d%02d", year, month, day)
                val solarTermName = solarTermIndex[dateKey]
                val displayLabel = when {
                    canShowOnCalendar(holidayName) -> holidayName
                    canShowOnCalendar(solarTermName) -> solarTermName
                    else -> null
                }
                if (!displayLabel.isNullOrEmpty()) {
                    calendar.scheme = displayLabel
                    calendar.schemeColor = 0xFF9C27B0.toInt()
                    schemeMap[calendar.toString()] = calendar
                }
            } catch (_: Exception) {
            }
        }
        calendarView.setSchemeDate(schemeMap)
    }

    // Only short labels fit inside a calendar day cell.
    private fun canShowOnCalendar(name: String?): Boolean {
        if (name.isNullOrEmpty()) return false
        return name.length in 1..4
    }

    /**
     * Splits each entry that has at least 9 characters into an 8-character date key and the term
     * name after it. Shorter entries are skipped. Any exception yields an empty map, so the
     * calendar then shows only holiday labels.
     */
    private fun buildSolarTermIndex(year: Int): Map<String, String> {
        return try {
            val arr = SolarTermUtil.getSolarTerms(year)
            val out = HashMap<String, String>(arr.size)
            for (item in arr) {
                if (item.length >= 9) {
                    val dateKey = item.substring(0, 8)
                    val term = item.substring(8)
                    if (dateKey.isNotEmpty() && term.isNotEmpty()) {
                        out[dateKey] = term
                    }
                }
            }
            out
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Builds the date at 12:00 to stay clear of midnight daylight-saving gaps, where Joda rejects
     * a local time that does not exist. An invalid date still throws; setupHolidayMarks catches
     * that for the day in question.
     */
    private fun getHolidayNameForDate(year: Int, month: Int, day: Int): String {
        val yearDay = DateTime(year, month, day, 12, 0)
        return ChineseDateUtils.getHolidayNameForDate(yearDay, true) ?: ""
    }

    /**
     * Uses the system's current year and month when calendar is null or its year or month is 0.
     */
    private fun updateCalendarTitle(titleView: TextView, calendar: Calendar?) {
        val ctx = context ?: return
        val titleText = if (calendar?.year != null && calendar.year != 0 && calendar.month != 0) {
            "${calendar.year}年${calendar.month}月"
        } else {
            val now = java.util.Calendar.getInstance()
            "${now.get(java.util.Calendar.YEAR)}年${now.get(java.util.Calendar.MONTH) + 1}月"
        }
        ChineseScriptUtil.setStyledText(titleView, ctx, titleText)
    }

    /**
     * Stops the tick and nulls every view reference so the destroyed view is not kept alive. The
     * add-button helper is released before its reference is dropped.
     */
    override fun onDestroyView() {
        view?.findViewById<View>(R.id.home_hero_root)?.let { StatusBarInsets.clear(it) }
        super.onDestroyView()
        homeHeroTimeHandler.removeCallbacks(homeHeroTimeRunnable)
        tvHomeHeroDate = null
        tvHomeHeroTime = null
        tvHomeHeroLunar = null
        tvHomeHeroWeek = null
        tvHomeHeroHoliday = null
        tvDailyQuote = null
        lastHomeHeroInfoDate = ""
        calendarView = null
        calendarTitleView = null
        tvDaysInfoView = null
        holidayCountdownView = null
        addAlarmButtonHelper?.release()
        addAlarmButtonHelper = null
    }
}
