// Stand-in for com.haibin.calendarview.SolarTermUtil of the calendar-view library (no registry serves it).
// Only the members the app calls. The 24 solar terms are computed from the sun's apparent longitude.
package com.haibin.calendarview;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("unused")
public final class SolarTermUtil {

    /** Term names in calendar order, from 小寒 (sun at 285°) to 冬至 (270°). */
    static final String[] SOLAR_TERMS = {
            "小寒", "大寒", "立春", "雨水", "惊蛰", "春分", "清明", "谷雨",
            "立夏", "小满", "芒种", "夏至", "小暑", "大暑", "立秋", "处暑",
            "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪", "冬至"
    };

    private static final Map<Integer, String[]> CACHE = new HashMap<>();

    private SolarTermUtil() {
    }

    /** Prepares the term table of the current year. */
    public static void ensureInitialized(Context context) {
        getSolarTerms(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
    }

    /**
     * The 24 terms of a Gregorian year, each as "yyyyMMdd" (China time) followed by the term name,
     * in date order.
     */
    public static synchronized String[] getSolarTerms(int year) {
        String[] cached = CACHE.get(year);
        if (cached != null) return cached.clone();
        String[] out = new String[24];
        for (int i = 0; i < 24; i++) {
            int[] ymd = termDate(year, i);
            out[i] = String.format(Locale.US, "%04d%02d%02d", ymd[0], ymd[1], ymd[2]) + SOLAR_TERMS[i];
        }
        CACHE.put(year, out);
        return out.clone();
    }

    /** Gregorian {year, month, day} in China time (UTC+8) of term [index] (0 = 小寒) of [year]. */
    static int[] termDate(int year, int index) {
        double target = (285.0 + 15.0 * index) % 360.0;
        // 小寒 falls around 6 January; the terms are about 15.2 days apart.
        double jd = julianDay(year, 1, 6) + index * 15.2184;
        for (int k = 0; k < 50; k++) {
            double diff = target - apparentSolarLongitude(jd);
            diff = ((diff % 360.0) + 540.0) % 360.0 - 180.0;
            double step = diff / 360.0 * 365.2422;
            jd += step;
            if (Math.abs(step) < 1e-7) break;
        }
        // jd is in dynamical time; ΔT is about 69 s in these decades.
        double jdChina = jd - 69.0 / 86400.0 + 8.0 / 24.0;
        return fromJulianDayNumber((long) Math.floor(jdChina + 0.5));
    }

    /** Sun's apparent ecliptic longitude in degrees (low-precision solar theory). */
    private static double apparentSolarLongitude(double jd) {
        double t = (jd - 2451545.0) / 36525.0;
        double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
        double m = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t);
        double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(m)
                + (0.019993 - 0.000101 * t) * Math.sin(2 * m)
                + 0.000289 * Math.sin(3 * m);
        double omega = Math.toRadians(125.04 - 1934.136 * t);
        double lambda = l0 + c - 0.00569 - 0.00478 * Math.sin(omega);
        return ((lambda % 360.0) + 360.0) % 360.0;
    }

    /** Julian day at 0h of a Gregorian date. */
    private static double julianDay(int year, int month, int day) {
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        int a = year / 100;
        int b = 2 - a + a / 4;
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    private static int[] fromJulianDayNumber(long jdn) {
        long a = jdn + 32044;
        long b = (4 * a + 3) / 146097;
        long c = a - 146097 * b / 4;
        long d = (4 * c + 3) / 1461;
        long e = c - 1461 * d / 4;
        long m = (5 * e + 2) / 153;
        int day = (int) (e - (153 * m + 2) / 5 + 1);
        int month = (int) (m + 3 - 12 * (m / 10));
        int year = (int) (100 * b + d - 4800 + m / 10);
        return new int[]{year, month, day};
    }
}
