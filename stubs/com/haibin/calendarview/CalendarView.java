// Stand-in for com.haibin.calendarview.CalendarView of the calendar-view library (no registry serves it).
// Only the members the app calls: a month grid (6 weeks) with a weekday bar, single selection, paging
// by horizontal swipe, "scroll to today", and per-day scheme marks. Day cells are drawn by the class
// named in the layout attribute month_view (else DefaultMonthView); lunar text and solar terms come from
// LunarCalendar and SolarTermUtil.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class CalendarView extends LinearLayout {

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnYearChangeListener {
        void onYearChange(int year);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    private static final String[] WEEK_LABELS = {"日", "一", "二", "三", "四", "五", "六"};

    /** java.util.Calendar.SUNDAY or MONDAY. */
    private int weekStart = java.util.Calendar.SUNDAY;
    private int pageYear;
    private int pageMonth;
    /** The selected day; an empty Calendar (year 0) once the selection is cleared. */
    Calendar selected;
    private final Map<String, Calendar> schemes = new HashMap<>();
    private final Map<Integer, Map<String, String>> solarTermCache = new HashMap<>();

    private final MonthView monthView;
    private LinearLayout weekBar;

    private OnCalendarSelectListener selectListener;
    private OnYearChangeListener yearChangeListener;
    private OnMonthChangeListener monthChangeListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LunarCalendar.init(context);
        String monthViewClass = null;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("month_view".equals(attrs.getAttributeName(i))) monthViewClass = attrs.getAttributeValue(i);
            }
        }
        monthView = createMonthView(context, monthViewClass);
        monthView.mCalendarView = this;

        ViewGroup frameContent = null;
        ViewGroup monthPager = null;
        int layoutId = getResources().getIdentifier("cv_layout_calendar_view", "layout", context.getPackageName());
        if (layoutId != 0) {
            inflate(context, layoutId, this);
            frameContent = findByName("frameContent");
            monthPager = findByName("vp_month");
            View week = findByName("vp_week");
            View year = findByName("selectLayout");
            if (week != null) week.setVisibility(GONE);
            if (year != null) year.setVisibility(GONE);
        }
        if (frameContent == null) {
            frameContent = new FrameLayout(context);
            addView(frameContent, 0);
        }
        if (monthPager == null) {
            monthPager = new MonthViewPager(context);
            addView(monthPager);
        }
        weekBar = new LinearLayout(context);
        weekBar.setOrientation(HORIZONTAL);
        frameContent.addView(weekBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        monthPager.addView(monthView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Calendar today = today();
        pageYear = today.getYear();
        pageMonth = today.getMonth();
        selected = today;
        buildWeekBar();
        buildPage();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T findByName(String idName) {
        int id = getResources().getIdentifier(idName, "id", getContext().getPackageName());
        return id == 0 ? null : (T) findViewById(id);
    }

    private static MonthView createMonthView(Context context, String className) {
        if (className != null && className.length() > 0) {
            try {
                return (MonthView) Class.forName(className).getConstructor(Context.class).newInstance(context);
            } catch (Exception ignored) {
            }
        }
        return new DefaultMonthView(context);
    }

    private static Calendar today() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        Calendar c = new Calendar();
        c.setYear(now.get(java.util.Calendar.YEAR));
        c.setMonth(now.get(java.util.Calendar.MONTH) + 1);
        c.setDay(now.get(java.util.Calendar.DAY_OF_MONTH));
        return c;
    }

    private void buildWeekBar() {
        weekBar.removeAllViews();
        for (int i = 0; i < 7; i++) {
            TextView tv = new TextView(getContext());
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, (int) monthView.dp(6), 0, (int) monthView.dp(6));
            tv.setText(WEEK_LABELS[(weekStart - 1 + i) % 7]);
            weekBar.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private Map<String, String> solarTerms(int year) {
        Map<String, String> map = solarTermCache.get(year);
        if (map == null) {
            map = new HashMap<>();
            for (String item : SolarTermUtil.getSolarTerms(year)) map.put(item.substring(0, 8), item.substring(8));
            solarTermCache.put(year, map);
        }
        return map;
    }

    /** Lays out the 6 weeks around the shown month and gives them to the month view. */
    private void buildPage() {
        Calendar today = today();
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.clear();
        cal.set(pageYear, pageMonth - 1, 1);
        int offset = (cal.get(java.util.Calendar.DAY_OF_WEEK) - weekStart + 7) % 7;
        cal.add(java.util.Calendar.DAY_OF_MONTH, -offset);
        List<Calendar> items = new ArrayList<>(42);
        for (int i = 0; i < 42; i++) {
            Calendar c = new Calendar();
            c.setYear(cal.get(java.util.Calendar.YEAR));
            c.setMonth(cal.get(java.util.Calendar.MONTH) + 1);
            c.setDay(cal.get(java.util.Calendar.DAY_OF_MONTH));
            c.setWeek(cal.get(java.util.Calendar.DAY_OF_WEEK) - 1);
            c.setCurrentMonth(c.getYear() == pageYear && c.getMonth() == pageMonth);
            c.setCurrentDay(c.isSameDay(today));
            LunarCalendar.setupLunarCalendar(c, solarTerms(c.getYear()));
            Calendar mark = schemes.get(c.toString());
            if (mark != null) {
                c.setScheme(mark.getScheme());
                c.setSchemeColor(mark.getSchemeColor());
            }
            items.add(c);
            cal.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        monthView.setItems(items);
    }

    // ---- selection -------------------------------------------------------------------------

    /** The stand-in supports single selection only, so this is its one mode. */
    public void setSelectSingleMode() {
        monthView.invalidate();
    }

    public void clearSingleSelect() {
        selected = new Calendar();
        monthView.invalidate();
    }

    /** The stand-in keeps no multi-selection, so there is nothing to clear. */
    public void clearMultiSelect() {
        monthView.invalidate();
    }

    /** The stand-in keeps no range selection, so there is nothing to clear. */
    public void clearSelectRange() {
        monthView.invalidate();
    }

    public Calendar getSelectedCalendar() {
        return selected;
    }

    void onDayClicked(Calendar day) {
        if (!day.isCurrentMonth()) {
            showPage(day.getYear(), day.getMonth());
        }
        selected = day;
        monthView.invalidate();
        if (selectListener != null) selectListener.onCalendarSelect(day, true);
    }

    // ---- paging ----------------------------------------------------------------------------

    /** Moves [delta] months; the new page's selection is today in today's month, else its 1st day. */
    void scrollBy(int delta) {
        int index = pageYear * 12 + pageMonth - 1 + delta;
        showPage(index / 12, index % 12 + 1);
        Calendar today = today();
        Calendar first = new Calendar();
        first.setYear(pageYear);
        first.setMonth(pageMonth);
        first.setDay(1);
        selected = today.getYear() == pageYear && today.getMonth() == pageMonth ? today : first;
        monthView.invalidate();
        if (selectListener != null) selectListener.onCalendarSelect(selected, false);
    }

    private void showPage(int year, int month) {
        if (year == pageYear && month == pageMonth) return;
        boolean yearChanged = year != pageYear;
        pageYear = year;
        pageMonth = month;
        buildPage();
        // The year listener goes first, so the month listener has the last word on the new page.
        if (yearChanged && yearChangeListener != null) yearChangeListener.onYearChange(year);
        if (monthChangeListener != null) monthChangeListener.onMonthChange(year, month);
    }

    /** Shows today's month and selects today. */
    public void scrollToCurrent() {
        Calendar today = today();
        showPage(today.getYear(), today.getMonth());
        selected = today;
        monthView.invalidate();
        if (selectListener != null) selectListener.onCalendarSelect(today, false);
    }

    /** Year of the shown month page. */
    public int getCurYear() {
        return pageYear;
    }

    /** Month (1..12) of the shown month page. */
    public int getCurMonth() {
        return pageMonth;
    }

    // ---- week start, marks, listeners ------------------------------------------------------

    public void setWeekStarWithSun() {
        weekStart = java.util.Calendar.SUNDAY;
        buildWeekBar();
        buildPage();
    }

    public void setWeekStarWithMon() {
        weekStart = java.util.Calendar.MONDAY;
        buildWeekBar();
        buildPage();
    }

    /** Replaces the scheme marks; keys are {@link Calendar#toString()} of the marked days. */
    public void setSchemeDate(Map<String, Calendar> schemeDates) {
        schemes.clear();
        if (schemeDates != null) schemes.putAll(schemeDates);
        buildPage();
    }

    /** Redraws the page (e.g. after a display setting changed). */
    public void update() {
        buildPage();
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        selectListener = listener;
    }

    public void setOnYearChangeListener(OnYearChangeListener listener) {
        yearChangeListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthChangeListener = listener;
    }
}
