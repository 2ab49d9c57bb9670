// Stand-in for com.haibin.calendarview.WeekViewPager of the calendar-view library (no registry serves
// it). The stand-in CalendarView shows months only, so this pager stays hidden.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class WeekViewPager extends FrameLayout {

    public WeekViewPager(Context context) {
        super(context);
    }

    public WeekViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
