// Stand-in for com.haibin.calendarview.MonthViewPager of the calendar-view library (no registry serves
// it). Holds the month page of the CalendarView; swiping pages through the month view's gestures.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class MonthViewPager extends FrameLayout {

    public MonthViewPager(Context context) {
        super(context);
    }

    public MonthViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
