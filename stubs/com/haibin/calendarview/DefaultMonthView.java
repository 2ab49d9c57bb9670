// Stand-in for com.haibin.calendarview.DefaultMonthView of the calendar-view library (no registry serves
// it): the month cells used when a layout names no month_view.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

/**
 * Draws each day cell: an inset rectangle behind the selected day, a small dot near the bottom for
 * a scheme, and the day number above the scheme name or lunar text.
 */
public final class DefaultMonthView extends MonthView {

    public DefaultMonthView(Context context) {
        super(context);
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        canvas.drawRect(x + dp(2), y + dp(2), x + mItemWidth - dp(2), y + mItemHeight - dp(2), mSelectedPaint);
        return true;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        canvas.drawCircle(x + mItemWidth / 2f, y + mItemHeight - dp(5), dp(2), mSchemePaint);
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        float cx = x + mItemWidth / 2f;
        float top = y - mItemHeight / 6f;
        boolean cur = calendar.isCurrentMonth();
        canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine + top,
                calendar.isCurrentDay() ? mCurDayTextPaint : isSelected ? mSelectTextPaint
                        : cur ? mCurMonthTextPaint : mOtherMonthTextPaint);
        String lunar = calendar.hasScheme() ? calendar.getScheme() : calendar.getLunar();
        canvas.drawText(lunar == null ? "" : lunar, cx, mTextBaseLine + y + mItemHeight / 10f,
                calendar.isCurrentDay() ? mCurDayLunarTextPaint : isSelected ? mSelectedLunarTextPaint
                        : cur ? mCurMonthLunarTextPaint : mOtherMonthLunarTextPaint);
    }
}
