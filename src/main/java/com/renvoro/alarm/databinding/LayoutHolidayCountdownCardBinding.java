/*
 * Binds the holiday countdown card layout to typed final fields: a LinearLayout root with a year
 * FrameLayout, a RecyclerView and three text views. Either inflate overload ends in bind, which
 * looks up the five children in order. It returns a binding only when all are present; otherwise
 * it throws a NullPointerException naming the first missing id.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

public final class LayoutHolidayCountdownCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Its layout id is fl_holiday_year rather than a camelCase id like the others. Any rename in the
   * layout must be matched in bind's R.id reference.
   */
  @NonNull
  public final FrameLayout flHolidayYear;

  @NonNull
  public final RecyclerView rvHolidayCountdown;

  @NonNull
  public final TextView tvHolidayCountdownTitle;

  @NonNull
  public final TextView tvHolidaySummary;

  @NonNull
  public final TextView tvHolidayYear;

  private LayoutHolidayCountdownCardBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout flHolidayYear, @NonNull RecyclerView rvHolidayCountdown,
      @NonNull TextView tvHolidayCountdownTitle, @NonNull TextView tvHolidaySummary,
      @NonNull TextView tvHolidayYear) {
    this.rootView = rootView;
    this.flHolidayYear = flHolidayYear;
    this.rvHolidayCountdown = rvHolidayCountdown;
    this.tvHolidayCountdownTitle = tvHolidayCountdownTitle;
    this.tvHolidaySummary = tvHolidaySummary;
    this.tvHolidayYear = tvHolidayYear;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutHolidayCountdownCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent layout parameters; the caller must add getRoot to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutHolidayCountdownCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the parent only supplies layout parameters. When attachToParent
    // is true, addView does the attaching and parent must be non-null.
    View root = inflater.inflate(R.layout.layout_holiday_countdown_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutHolidayCountdownCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookup order fixes which id the error names. With fl_holiday_year and tvHolidaySummary
      // both absent, the message names fl_holiday_year, because the block breaks at the first
      // null.
      id = R.id.fl_holiday_year;
      FrameLayout flHolidayYear = ViewBindings.findChildViewById(rootView, id);
      if (flHolidayYear == null) {
        break missingId;
      }

      id = R.id.rvHolidayCountdown;
      RecyclerView rvHolidayCountdown = ViewBindings.findChildViewById(rootView, id);
      if (rvHolidayCountdown == null) {
        break missingId;
      }

      id = R.id.tvHolidayCountdownTitle;
      TextView tvHolidayCountdownTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHolidayCountdownTitle == null) {
        break missingId;
      }

      id = R.id.tvHolidaySummary;
      TextView tvHolidaySummary = ViewBindings.findChildViewById(rootView, id);
      if (tvHolidaySummary == null) {
        break missingId;
      }

      id = R.id.tvHolidayYear;
      TextView tvHolidayYear = ViewBindings.findChildViewById(rootView, id);
      if (tvHolidayYear == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all five views are found. A different root
      // type throws ClassCastException rather than the missing-id error.
      return new LayoutHolidayCountdownCardBinding((LinearLayout) rootView, flHolidayYear,
          rvHolidayCountdown, tvHolidayCountdownTitle, tvHolidaySummary, tvHolidayYear);
    }
    // Example: an absent tvHolidayYear gives "Missing required view with ID:
    // com.renvoro.alarm:id/tvHolidayYear".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
