/*
 * Holds typed references to the seven day check boxes, a select-all check box and a title TextView
 * of R.layout.layout_work_schedule_weekdays. Both inflate overloads inflate that layout and pass
 * its root to bind, which can also be called on a view inflated elsewhere. bind looks up every
 * required child before calling the private constructor, so an instance exists only when all nine
 * views were found. bind also casts the root to LinearLayout.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

public final class LayoutWorkScheduleWeekdaysBinding implements ViewBinding {
  /**
   * Set only through bind's cast, so a root of another type fails with a ClassCastException before
   * any binding exists.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox toolsWorkDayFri;

  @NonNull
  public final CheckBox toolsWorkDayMon;

  @NonNull
  public final CheckBox toolsWorkDaySat;

  @NonNull
  public final CheckBox toolsWorkDaySun;

  @NonNull
  public final CheckBox toolsWorkDayThu;

  @NonNull
  public final CheckBox toolsWorkDayTue;

  @NonNull
  public final CheckBox toolsWorkDayWed;

  /**
   * The class wires no link between this box and the seven day boxes, so any select-all behavior
   * has to be set up by the caller.
   */
  @NonNull
  public final CheckBox toolsWorkDaysSelectAll;

  @NonNull
  public final TextView tvToolsWorkCycleTitle;

  private LayoutWorkScheduleWeekdaysBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox toolsWorkDayFri, @NonNull CheckBox toolsWorkDayMon,
      @NonNull CheckBox toolsWorkDaySat, @NonNull CheckBox toolsWorkDaySun,
      @NonNull CheckBox toolsWorkDayThu, @NonNull CheckBox toolsWorkDayTue,
      @NonNull CheckBox toolsWorkDayWed, @NonNull CheckBox toolsWorkDaysSelectAll,
      @NonNull TextView tvToolsWorkCycleTitle) {
    this.rootView = rootView;
    this.toolsWorkDayFri = toolsWorkDayFri;
    this.toolsWorkDayMon = toolsWorkDayMon;
    this.toolsWorkDaySat = toolsWorkDaySat;
    this.toolsWorkDaySun = toolsWorkDaySun;
    this.toolsWorkDayThu = toolsWorkDayThu;
    this.toolsWorkDayTue = toolsWorkDayTue;
    this.toolsWorkDayWed = toolsWorkDayWed;
    this.toolsWorkDaysSelectAll = toolsWorkDaysSelectAll;
    this.tvToolsWorkCycleTitle = tvToolsWorkCycleTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passing a null parent leaves the root detached and without layout parameters from a container,
   * so the caller must add getRoot to a view tree.
   */
  @NonNull
  public static LayoutWorkScheduleWeekdaysBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutWorkScheduleWeekdaysBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so a non-null parent only supplies layout
    // parameters and the add below stays explicit.
    View root = inflater.inflate(R.layout.layout_work_schedule_weekdays, parent, false);
    // A true flag with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutWorkScheduleWeekdaysBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      // id is assigned before each lookup so that a break leaves it naming the view not found. If
      // the Friday and Monday boxes exist but toolsWorkDaySat does not, the block exits with id
      // equal to R.id.toolsWorkDaySat and the remaining lookups never run.
      id = R.id.toolsWorkDayFri;
      CheckBox toolsWorkDayFri = ViewBindings.findChildViewById(rootView, id);
      if (toolsWorkDayFri == null) {
        break missingId;
      }

      id = R.id.toolsWorkDayMon;
      CheckBox toolsWorkDayMon = ViewBindings.findChildViewById(rootView, id);
      if (toolsWorkDayMon == null) {
        break missingId;
      }

      id = R.id.toolsWorkDaySat;
      CheckBox toolsWorkDaySat = ViewBindings.findChildViewById(rootView, id);
      if (toolsWorkDaySat == null) {
        break missingId;
      }

      id = R.id.toolsWorkDaySun;
      CheckBox toolsWorkDaySun = ViewBindings.findChildViewById(rootView, id);
      if (toolsWorkDaySun == null) {
        break missingId;
      }

      id = R.id.toolsWorkDayThu;
      CheckBox toolsWorkDayThu = ViewBindings.findChildViewById(rootView, id);
      if (toolsWorkDayThu == null) {
        break missingId;
      }

      id = R.id.toolsWorkDayTue;
      CheckBox toolsWorkDayTue = ViewBindings.findChildViewById(rootView, id);
      if (toolsWorkDayTue == null) {
        break missingId;
      }

      id = R.id.toolsWorkDayWed;
      CheckBox toolsWorkDayWed = ViewBindings.findChildViewById(rootView, id);
      if (toolsWorkDayWed == null) {
        break missingId;
      }

      id = R.id.toolsWorkDaysSelectAll;
      CheckBox toolsWorkDaysSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (toolsWorkDaysSelectAll == null) {
        break missingId;
      }

      id = R.id.tvToolsWorkCycleTitle;
      TextView tvToolsWorkCycleTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvToolsWorkCycleTitle == null) {
        break missingId;
      }

      return new LayoutWorkScheduleWeekdaysBinding((LinearLayout) rootView, toolsWorkDayFri,
          toolsWorkDayMon, toolsWorkDaySat, toolsWorkDaySun, toolsWorkDayThu, toolsWorkDayTue,
          toolsWorkDayWed, toolsWorkDaysSelectAll, tvToolsWorkCycleTitle);
    }
    // Reached only through a break. getResourceName expands the saved ID into its
    // package:type/entry name, which ends in id/toolsWorkDaySat in that example, for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
