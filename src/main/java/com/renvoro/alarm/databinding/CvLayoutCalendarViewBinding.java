/*
 * Inflates the cv_layout_calendar_view layout straight into a caller-supplied parent and binds the
 * views that land there, so the binding's root is that parent rather than a view of its own. Only
 * the two-argument inflate exists, and bind is called with the parent afterwards. bind looks up
 * five ids in order and returns a binding only when all are present, throwing a
 * NullPointerException naming the first missing id otherwise. The view pagers come from the
 * com.haibin.calendarview library.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.haibin.calendarview.MonthViewPager;
import com.haibin.calendarview.WeekViewPager;
import com.haibin.calendarview.YearViewPager;
import com.renvoro.alarm.R;

/**
 * 日历 ViewPager 区域 {@code cv_layout_calendar_view.xml} 的 ViewBinding，
 * 内容直接加载进父容器。
 */
public final class CvLayoutCalendarViewBinding implements ViewBinding {
    /**
     * Typed as plain View because it is whatever container the layout was inflated into; no cast
     * is applied in bind.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final FrameLayout frameContent;

    @NonNull
    public final View line;

    /**
     * Despite its name the field holds a YearViewPager; bind fails with ClassCastException if
     * selectLayout resolves to another class.
     */
    @NonNull
    public final YearViewPager selectLayout;

    @NonNull
    public final MonthViewPager vpMonth;

    @NonNull
    public final WeekViewPager vpWeek;

    private CvLayoutCalendarViewBinding(@NonNull View rootView,
            @NonNull FrameLayout frameContent, @NonNull View line,
            @NonNull YearViewPager selectLayout, @NonNull MonthViewPager vpMonth,
            @NonNull WeekViewPager vpWeek) {
        this.rootView = rootView;
        this.frameContent = frameContent;
        this.line = line;
        this.selectLayout = selectLayout;
        this.vpMonth = vpMonth;
        this.vpWeek = vpWeek;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static CvLayoutCalendarViewBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // The annotation is not enforced at run time, so a null parent is rejected here with the
        // message "parent" before anything is inflated.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // With a non-null root this inflate call attaches the inflated content to parent; its
        // return value is not needed because the binding is built on parent.
        inflater.inflate(R.layout.cv_layout_calendar_view, parent);
        // Lookups then run over parent, which now contains the inflated views alongside any it
        // already held.
        return bind(parent);
    }

    @NonNull
    public static CvLayoutCalendarViewBinding bind(@NonNull View rootView) {
        int id;
        // Order is frameContent, line, selectLayout, vp_month, vp_week; the first id whose lookup
        // returns null is the one reported.
        missingId: {
            id = R.id.frameContent;
            FrameLayout frameContent = ViewBindings.findChildViewById(rootView, id);
            if (frameContent == null) {
                break missingId;
            }

            id = R.id.line;
            View line = ViewBindings.findChildViewById(rootView, id);
            if (line == null) {
                break missingId;
            }

            id = R.id.selectLayout;
            YearViewPager selectLayout = ViewBindings.findChildViewById(rootView, id);
            if (selectLayout == null) {
                break missingId;
            }

            id = R.id.vp_month;
            MonthViewPager vpMonth = ViewBindings.findChildViewById(rootView, id);
            if (vpMonth == null) {
                break missingId;
            }

            id = R.id.vp_week;
            WeekViewPager vpWeek = ViewBindings.findChildViewById(rootView, id);
            if (vpWeek == null) {
                break missingId;
            }

            // The root is passed on uncast, so any view type is accepted as root here.
            return new CvLayoutCalendarViewBinding(rootView, frameContent, line, selectLayout,
                    vpMonth, vpWeek);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
