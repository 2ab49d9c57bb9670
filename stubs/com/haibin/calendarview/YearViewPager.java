// Stand-in for com.haibin.calendarview.YearViewPager of the calendar-view library (no registry serves
// it). The stand-in CalendarView has no year grid, so this pager stays hidden.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class YearViewPager extends FrameLayout {

    public YearViewPager(Context context) {
        super(context);
    }

    public YearViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
