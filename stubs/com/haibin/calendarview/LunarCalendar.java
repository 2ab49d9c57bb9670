// Stand-in for com.haibin.calendarview.LunarCalendar of the calendar-view library (no registry serves it).
// Only the members the app calls, plus the cell set-up the stand-in CalendarView uses.
// Lunar dates come from android.icu.util.ChineseCalendar.
package com.haibin.calendarview;

import android.content.Context;
import android.content.res.Resources;
import android.icu.util.ChineseCalendar;
import android.icu.util.TimeZone;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fills a Gregorian day's lunar fields from android.icu.util.ChineseCalendar, so this stub needs
 * API level 24. Festival names come from the app's own string arrays, looked up by name once init
 * has run.
 */
@SuppressWarnings("unused")
public final class LunarCalendar {

    private static final String[] MONTH_NAMES = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DAY_NAMES = {
            "初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十",
            "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
            "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"
    };
    private static final int EXTENDED_YEAR_OFFSET = 2637;
    private static final long DAY_MILLIS = 86400000L;

    /** "MMdd" → name, from the app's arrays tradition_festival and solar_festival ("MMdd名称" items). */
    private static final Map<String, String> TRADITION_FESTIVALS = new HashMap<>();
    private static final Map<String, String> SOLAR_FESTIVALS = new HashMap<>();
    private static boolean initialized;

    private LunarCalendar() {
    }

    /** Loads the festival tables of the app's resources once. */
    static synchronized void init(Context context) {
        if (initialized) return;
        initialized = true;
        loadTable(context, "tradition_festival", TRADITION_FESTIVALS);
        loadTable(context, "solar_festival", SOLAR_FESTIVALS);
    }

    private static void loadTable(Context context, String arrayName, Map<String, String> out) {
        Resources res = context.getResources();
        int id = res.getIdentifier(arrayName, "array", context.getPackageName());
        // If the app has no array of this name, the table stays empty and no festival of that kind
        // is ever set.
        if (id == 0) return;
        for (String item : res.getStringArray(id)) {
            if (item != null && item.length() > 4) out.put(item.substring(0, 4), item.substring(4));
        }
    }

    /** e.g. "闰六月初三" for leap != 0, "冬月初八" otherwise. */
    public static String getFullLunarText(int month, int day, int leap) {
        String m = month >= 1 && month <= 12 ? MONTH_NAMES[month - 1] : String.valueOf(month);
        String d = day >= 1 && day <= 30 ? DAY_NAMES[day - 1] : String.valueOf(day);
        return (leap != 0 ? "闰" : "") + m + "月" + d;
    }

    /** Fills the lunar date, lunar text, festivals and solar term of a Gregorian day. */
    static void setupLunarCalendar(Calendar calendar, Map<String, String> solarTermsOfYear) {
        java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        utc.clear();
        // Noon UTC in both calendars keeps the instant well inside the asked day, so the day is
        // not shifted by time zone.
        utc.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay(), 12, 0, 0);
        ChineseCalendar cc = new ChineseCalendar(TimeZone.getTimeZone("UTC"));
        cc.setTimeInMillis(utc.getTimeInMillis());
        int lunarMonth = cc.get(ChineseCalendar.MONTH) + 1;
        int lunarDay = cc.get(ChineseCalendar.DAY_OF_MONTH);
        boolean leap = cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1;

        Calendar lunar = new Calendar();
        lunar.setYear(cc.get(ChineseCalendar.EXTENDED_YEAR) - EXTENDED_YEAR_OFFSET);
        lunar.setMonth(lunarMonth);
        lunar.setDay(lunarDay);
        calendar.setLunarCalendar(lunar);
        calendar.setLeapMonth(leapMonthOf(cc));

        String festival = null;
        if (!leap) {
            festival = TRADITION_FESTIVALS.get(String.format(Locale.US, "%02d%02d", lunarMonth, lunarDay));
            // This lets a twelfth month of 29 days still get the "1230" festival on its last day;
            // leap months get no traditional festival.
            if (festival == null && lunarMonth == 12 && lunarDay == cc.getActualMaximum(ChineseCalendar.DAY_OF_MONTH)) {
                festival = TRADITION_FESTIVALS.get("1230");
            }
        }
        calendar.setTraditionFestival(festival);
        calendar.setGregorianFestival(SOLAR_FESTIVALS.get(
                String.format(Locale.US, "%02d%02d", calendar.getMonth(), calendar.getDay())));
        calendar.setSolarTerm(solarTermsOfYear.get(calendar.toString()));
        calendar.setLunar(lunarDay == 1
                ? (leap ? "闰" : "") + MONTH_NAMES[lunarMonth - 1] + "月"
                : DAY_NAMES[lunarDay - 1]);
    }

    /** Leap month (1..12) of the lunar year of the given day, 0 when none. */
    private static final Map<Integer, Integer> LEAP_CACHE = new HashMap<>();

    private static synchronized int leapMonthOf(ChineseCalendar day) {
        Integer cached = LEAP_CACHE.get(day.get(ChineseCalendar.EXTENDED_YEAR));
        if (cached != null) return cached;
        int leap = findLeapMonth(day);
        LEAP_CACHE.put(day.get(ChineseCalendar.EXTENDED_YEAR), leap);
        return leap;
    }

    private static int findLeapMonth(ChineseCalendar day) {
        ChineseCalendar cc = new ChineseCalendar(TimeZone.getTimeZone("UTC"));
        cc.clear();
        cc.set(ChineseCalendar.EXTENDED_YEAR, day.get(ChineseCalendar.EXTENDED_YEAR));
        cc.set(ChineseCalendar.MONTH, 0);
        cc.set(ChineseCalendar.IS_LEAP_MONTH, 0);
        cc.set(ChineseCalendar.DAY_OF_MONTH, 1);
        int year = cc.get(ChineseCalendar.EXTENDED_YEAR);
        for (int i = 0; i < 13; i++) {
            cc.add(ChineseCalendar.MONTH, 1);
            if (cc.get(ChineseCalendar.EXTENDED_YEAR) != year) break;
            if (cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1) return cc.get(ChineseCalendar.MONTH) + 1;
        }
        return 0;
    }
}
