// Stand-in for com.haibin.calendarview.BaseView of the calendar-view library (no registry serves it).
// Holds the paints and cell sizes that the app's CustomMonthView / CustomWeekView read, and the
// tap / swipe handling of a page of days.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public abstract class BaseView extends View {

    protected Paint mCurMonthTextPaint = new Paint();
    protected Paint mOtherMonthTextPaint = new Paint();
    protected Paint mCurMonthLunarTextPaint = new Paint();
    protected Paint mSelectedLunarTextPaint = new Paint();
    protected Paint mOtherMonthLunarTextPaint = new Paint();
    protected Paint mSchemeTextPaint = new Paint();
    protected Paint mSelectedPaint = new Paint();
    protected Paint mSchemePaint = new Paint();
    protected Paint mSelectTextPaint = new Paint();
    protected Paint mCurDayTextPaint = new Paint();
    protected Paint mCurDayLunarTextPaint = new Paint();

    protected int mItemHeight;
    protected int mItemWidth;
    protected float mTextBaseLine;

    /** Days of this page, row by row. */
    protected List<Calendar> mItems = new ArrayList<>();
    CalendarView mCalendarView;

    private final GestureDetector gestureDetector;

    public BaseView(Context context) {
        super(context);
        initPaint(mCurMonthTextPaint, 0xFF111111, 16);
        initPaint(mOtherMonthTextPaint, 0xFFBBBBBB, 16);
        initPaint(mCurMonthLunarTextPaint, 0xFF979797, 10);
        initPaint(mSelectedLunarTextPaint, 0xFF979797, 10);
        initPaint(mOtherMonthLunarTextPaint, 0xFFDDDDDD, 10);
        initPaint(mSchemeTextPaint, 0xFF111111, 16);
        initPaint(mSelectTextPaint, 0xFF111111, 16);
        initPaint(mCurDayTextPaint, Color.RED, 16);
        initPaint(mCurDayLunarTextPaint, Color.RED, 10);
        mSelectedPaint.setAntiAlias(true);
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mSelectedPaint.setColor(0x80CFCFCF);
        mSchemePaint.setAntiAlias(true);
        mSchemePaint.setStyle(Paint.Style.FILL);
        mItemHeight = (int) dp(56);
        updateBaseLine();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Calendar c = calendarAt(e.getX(), e.getY());
                if (c != null && mCalendarView != null) mCalendarView.onDayClicked(c);
                return c != null;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // A fast horizontal fling calls scrollBy with 1 when leftward and -1 when
                // rightward; the library instead pages months and weeks in a ViewPager that
                // follows the finger.
                if (mCalendarView == null || Math.abs(vx) <= Math.abs(vy)) return false;
                mCalendarView.scrollBy(vx < 0 ? 1 : -1);
                return true;
            }
        });
    }

    private void initPaint(Paint paint, int color, float sp) {
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(color);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
    }

    float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void updateBaseLine() {
        Paint.FontMetrics metrics = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - metrics.descent + (metrics.bottom - metrics.top) / 2;
    }

    void setItems(List<Calendar> items) {
        mItems = items;
        requestLayout();
        invalidate();
    }

    /** Rows of this page. */
    abstract int rowCount();

    /** The day under a touch point, or null. */
    abstract Calendar calendarAt(float x, float y);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, mItemHeight * rowCount());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mItemWidth = (w - getPaddingLeft() - getPaddingRight()) / 7;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    boolean isSelected(Calendar calendar) {
        return mCalendarView != null && calendar.isSameDay(mCalendarView.selected);
    }

    /** Scheme colour for onDrawScheme: the day's own, else the default mark colour. */
    void prepareSchemePaint(Calendar calendar) {
        mSchemePaint.setColor(calendar.getSchemeColor() != 0 ? calendar.getSchemeColor() : 0xFFFF9800);
    }
}
