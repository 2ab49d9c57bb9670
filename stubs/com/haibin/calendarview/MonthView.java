// Stand-in for com.haibin.calendarview.MonthView of the calendar-view library (no registry serves it).
// Draws a month page of 6 weeks through the three hooks a subclass overrides.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

/**
 * Lays the items out in rows of seven and maps a touch to the cell under it. A selected day with a
 * scheme gets its scheme drawn only when onDrawSelected returns true.
 */
@SuppressWarnings("unused")
public abstract class MonthView extends BaseView {

    public MonthView(Context context) {
        super(context);
    }

    @Override
    int rowCount() {
        return Math.max(1, (mItems.size() + 6) / 7);
    }

    @Override
    Calendar calendarAt(float x, float y) {
        if (mItemWidth <= 0) return null;
        int col = (int) ((x - getPaddingLeft()) / mItemWidth);
        int row = (int) (y / mItemHeight);
        if (col < 0 || col > 6 || row < 0) return null;
        int index = row * 7 + col;
        return index < mItems.size() ? mItems.get(index) : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < mItems.size(); i++) {
            Calendar calendar = mItems.get(i);
            int x = (i % 7) * mItemWidth + getPaddingLeft();
            int y = (i / 7) * mItemHeight;
            boolean isSelected = isSelected(calendar);
            boolean hasScheme = calendar.hasScheme();
            if (hasScheme) {
                boolean drawnSelected = false;
                if (isSelected) drawnSelected = onDrawSelected(canvas, calendar, x, y, true);
                if (drawnSelected || !isSelected) {
                    prepareSchemePaint(calendar);
                    onDrawScheme(canvas, calendar, x, y);
                }
            } else if (isSelected) {
                onDrawSelected(canvas, calendar, x, y, false);
            }
            onDrawText(canvas, calendar, x, y, hasScheme, isSelected);
        }
    }

    /** Draws the selected background; returning true also draws the scheme. */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected);
}
