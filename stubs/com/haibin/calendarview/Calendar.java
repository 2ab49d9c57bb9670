// Stand-in for com.haibin.calendarview.Calendar of the calendar-view library (no registry serves it).
// Only the members the app calls, plus the day facts the stand-in CalendarView fills in.
package com.haibin.calendarview;

import java.io.Serializable;

@SuppressWarnings("unused")
public final class Calendar implements Serializable {

    private int year;
    /** 1..12 */
    private int month;
    private int day;
    private int week;
    private boolean isCurrentMonth;
    private boolean isCurrentDay;
    /** Lunar text of the cell: festival, or month name on the 1st, else the day name. */
    private String lunar;
    private String solarTerm;
    private String gregorianFestival;
    private String traditionFestival;
    /** Leap month of the lunar year of this day, 0 when none. */
    private int leapMonth;
    /** The lunar date of this day (year, month, day). */
    private Calendar lunarCalendar;
    private String scheme;
    private int schemeColor;

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }
    public int getDay() { return day; }
    public void setDay(int day) { this.day = day; }
    public int getWeek() { return week; }
    void setWeek(int week) { this.week = week; }
    public boolean isCurrentMonth() { return isCurrentMonth; }
    void setCurrentMonth(boolean currentMonth) { isCurrentMonth = currentMonth; }
    public boolean isCurrentDay() { return isCurrentDay; }
    void setCurrentDay(boolean currentDay) { isCurrentDay = currentDay; }
    public String getLunar() { return lunar; }
    void setLunar(String lunar) { this.lunar = lunar; }
    public String getSolarTerm() { return solarTerm; }
    void setSolarTerm(String solarTerm) { this.solarTerm = solarTerm; }
    public String getGregorianFestival() { return gregorianFestival; }
    void setGregorianFestival(String gregorianFestival) { this.gregorianFestival = gregorianFestival; }
    public String getTraditionFestival() { return traditionFestival; }
    void setTraditionFestival(String traditionFestival) { this.traditionFestival = traditionFestival; }
    public int getLeapMonth() { return leapMonth; }
    void setLeapMonth(int leapMonth) { this.leapMonth = leapMonth; }
    public Calendar getLunarCalendar() { return lunarCalendar; }
    void setLunarCalendar(Calendar lunarCalendar) { this.lunarCalendar = lunarCalendar; }
    public String getScheme() { return scheme; }
    public void setScheme(String scheme) { this.scheme = scheme; }
    public int getSchemeColor() { return schemeColor; }
    public void setSchemeColor(int schemeColor) { this.schemeColor = schemeColor; }

    public boolean hasScheme() {
        return scheme != null && scheme.length() > 0;
    }

    boolean isSameDay(Calendar other) {
        return other != null && other.year == year && other.month == month && other.day == day;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Calendar && isSameDay((Calendar) o);
    }

    @Override
    public int hashCode() {
        return (year * 100 + month) * 100 + day;
    }

    /** "yyyyMMdd": the key of the scheme map given to {@link CalendarView#setSchemeDate}. */
    @Override
    public String toString() {
        return year + "" + (month < 10 ? "0" + month : month) + (day < 10 ? "0" + day : day);
    }
}
