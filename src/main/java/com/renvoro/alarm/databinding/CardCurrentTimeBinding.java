/*
 * Binds the card_current_time layout, whose root is a MaterialCardView from the Material
 * Components library, to six TextViews. Each inflate overload inflates without attaching through
 * the inflater, optionally adds the card to the parent, and passes it to bind. bind looks up the
 * six ids in order and either returns a binding with all fields set or throws a
 * NullPointerException naming the first id that was not found. The binding only holds view
 * references.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.renvoro.alarm.R;

/**
 * 「当前时间」卡片：时刻、公历、农历、干支、星期、假日倒计时。
 */
public final class CardCurrentTimeBinding implements ViewBinding {
    /**
     * Typed as MaterialCardView; getRoot returns this type, and bind's cast requires the layout's
     * top view to be one.
     */
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final TextView tvCurrentTime;

    @NonNull
    public final TextView tvGanZhiDate;

    @NonNull
    public final TextView tvGregorianDate;

    @NonNull
    public final TextView tvHolidayCountdown;

    @NonNull
    public final TextView tvLunarDate;

    @NonNull
    public final TextView tvWeekday;

    private CardCurrentTimeBinding(@NonNull MaterialCardView rootView,
            @NonNull TextView tvCurrentTime, @NonNull TextView tvGanZhiDate,
            @NonNull TextView tvGregorianDate, @NonNull TextView tvHolidayCountdown,
            @NonNull TextView tvLunarDate, @NonNull TextView tvWeekday) {
        this.rootView = rootView;
        this.tvCurrentTime = tvCurrentTime;
        this.tvGanZhiDate = tvGanZhiDate;
        this.tvGregorianDate = tvGregorianDate;
        this.tvHolidayCountdown = tvHolidayCountdown;
        this.tvLunarDate = tvLunarDate;
        this.tvWeekday = tvWeekday;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static CardCurrentTimeBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflating without a parent leaves the card detached and without LayoutParams from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CardCurrentTimeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the returned view is the card itself; with a parent it only
        // contributes LayoutParams.
        View root = inflater.inflate(R.layout.card_current_time, parent, false);
        if (attachToParent) {
            // The card is added before binding; this path needs a non-null parent because addView
            // is invoked on it.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CardCurrentTimeBinding bind(@NonNull View rootView) {
        int id;
        // These ids are camelCase, so each R.id name matches its field name exactly; lookups stop
        // at the first null and id keeps that value.
        missingId: {
            id = R.id.tvCurrentTime;
            TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
            if (tvCurrentTime == null) {
                break missingId;
            }

            id = R.id.tvGanZhiDate;
            TextView tvGanZhiDate = ViewBindings.findChildViewById(rootView, id);
            if (tvGanZhiDate == null) {
                break missingId;
            }

            id = R.id.tvGregorianDate;
            TextView tvGregorianDate = ViewBindings.findChildViewById(rootView, id);
            if (tvGregorianDate == null) {
                break missingId;
            }

            id = R.id.tvHolidayCountdown;
            TextView tvHolidayCountdown = ViewBindings.findChildViewById(rootView, id);
            if (tvHolidayCountdown == null) {
                break missingId;
            }

            id = R.id.tvLunarDate;
            TextView tvLunarDate = ViewBindings.findChildViewById(rootView, id);
            if (tvLunarDate == null) {
                break missingId;
            }

            id = R.id.tvWeekday;
            TextView tvWeekday = ViewBindings.findChildViewById(rootView, id);
            if (tvWeekday == null) {
                break missingId;
            }

            // Reached only when all six TextViews were found; the cast is the last check and
            // throws ClassCastException for a non-card root.
            return new CardCurrentTimeBinding((MaterialCardView) rootView, tvCurrentTime,
                    tvGanZhiDate, tvGregorianDate, tvHolidayCountdown, tvLunarDate, tvWeekday);
        }
        // Converts the failed id to its package:type/name form so the exception message names the
        // view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
