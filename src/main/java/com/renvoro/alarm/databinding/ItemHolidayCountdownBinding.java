/*
 * Gives typed access to the views of the item_holiday_countdown layout: a date badge row and five
 * text views. Both inflate overloads create the layout and route its root through bind, which
 * finds each required child by id and passes them to the private constructor. bind can also wrap a
 * root inflated elsewhere.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

public final class ItemHolidayCountdownBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout badgeHolidayDate;

  /**
   * This is filled by casting the root itself rather than by an id lookup, so it and rootView are
   * one object.
   */
  @NonNull
  public final LinearLayout holidayItemRoot;

  @NonNull
  public final TextView tvHolidayCountdown;

  @NonNull
  public final TextView tvHolidayDate;

  @NonNull
  public final TextView tvHolidayName;

  @NonNull
  public final TextView tvHolidayTag;

  @NonNull
  public final TextView tvHolidayWeek;

  private ItemHolidayCountdownBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout badgeHolidayDate, @NonNull LinearLayout holidayItemRoot,
      @NonNull TextView tvHolidayCountdown, @NonNull TextView tvHolidayDate,
      @NonNull TextView tvHolidayName, @NonNull TextView tvHolidayTag,
      @NonNull TextView tvHolidayWeek) {
    this.rootView = rootView;
    this.badgeHolidayDate = badgeHolidayDate;
    this.holidayItemRoot = holidayItemRoot;
    this.tvHolidayCountdown = tvHolidayCountdown;
    this.tvHolidayDate = tvHolidayDate;
    this.tvHolidayName = tvHolidayName;
    this.tvHolidayTag = tvHolidayTag;
    this.tvHolidayWeek = tvHolidayWeek;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHolidayCountdownBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater builds no layout params for the root, so a container must
    // supply them when the view is added.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHolidayCountdownBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so the inflater returns this layout's root. The
    // parent here only provides layout params, and addView below performs any attach, which needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.item_holiday_countdown, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHolidayCountdownBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order and each sets id first. The first null breaks out with id still
    // naming that child, so later children are not checked.
    missingId: {
      id = R.id.badgeHolidayDate;
      LinearLayout badgeHolidayDate = ViewBindings.findChildViewById(rootView, id);
      if (badgeHolidayDate == null) {
        break missingId;
      }

      // This cast comes after badgeHolidayDate is found, so a root of the wrong type fails here
      // with ClassCastException before tvHolidayCountdown and the rest are searched.
      LinearLayout holidayItemRoot = (LinearLayout) rootView;

      id = R.id.tvHolidayCountdown;
      TextView tvHolidayCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvHolidayCountdown == null) {
        break missingId;
      }

      id = R.id.tvHolidayDate;
      TextView tvHolidayDate = ViewBindings.findChildViewById(rootView, id);
      if (tvHolidayDate == null) {
        break missingId;
      }

      id = R.id.tvHolidayName;
      TextView tvHolidayName = ViewBindings.findChildViewById(rootView, id);
      if (tvHolidayName == null) {
        break missingId;
      }

      id = R.id.tvHolidayTag;
      TextView tvHolidayTag = ViewBindings.findChildViewById(rootView, id);
      if (tvHolidayTag == null) {
        break missingId;
      }

      id = R.id.tvHolidayWeek;
      TextView tvHolidayWeek = ViewBindings.findChildViewById(rootView, id);
      if (tvHolidayWeek == null) {
        break missingId;
      }

      return new ItemHolidayCountdownBinding((LinearLayout) rootView, badgeHolidayDate,
          holidayItemRoot, tvHolidayCountdown, tvHolidayDate, tvHolidayName, tvHolidayTag,
          tvHolidayWeek);
    }
    // For a missing tvHolidayWeek, the message is the fixed prefix followed by the resource name
    // in package:type/entry form, ending in id/tvHolidayWeek.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
