/*
 * Gives callers typed access to the views of layout_home_hero, a LinearLayout holding five
 * TextViews. Both inflate overloads end in bind. bind looks up each child by id in a fixed order
 * and calls the private constructor only when all five are found, so every field of a returned
 * binding is non-null. getRoot returns the same LinearLayout that homeHeroRoot holds.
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

public final class LayoutHomeHeroBinding implements ViewBinding {
  /**
   * This is the same object as homeHeroRoot, because bind casts the one root view and passes it in
   * both positions.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout homeHeroRoot;

  @NonNull
  public final TextView tvHomeHeroDate;

  @NonNull
  public final TextView tvHomeHeroHoliday;

  @NonNull
  public final TextView tvHomeHeroLunar;

  @NonNull
  public final TextView tvHomeHeroTime;

  @NonNull
  public final TextView tvHomeHeroWeek;

  private LayoutHomeHeroBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout homeHeroRoot, @NonNull TextView tvHomeHeroDate,
      @NonNull TextView tvHomeHeroHoliday, @NonNull TextView tvHomeHeroLunar,
      @NonNull TextView tvHomeHeroTime, @NonNull TextView tvHomeHeroWeek) {
    this.rootView = rootView;
    this.homeHeroRoot = homeHeroRoot;
    this.tvHomeHeroDate = tvHomeHeroDate;
    this.tvHomeHeroHoliday = tvHomeHeroHoliday;
    this.tvHomeHeroLunar = tvHomeHeroLunar;
    this.tvHomeHeroTime = tvHomeHeroTime;
    this.tvHomeHeroWeek = tvHomeHeroWeek;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutHomeHeroBinding inflate(@NonNull LayoutInflater inflater) {
    // Nothing is attached here, so the caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutHomeHeroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the layout's own root is returned rather than parent.
    // Attaching is done by hand afterwards. If attachToParent is true and parent is null, addView
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.layout_home_hero, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutHomeHeroBinding bind(@NonNull View rootView) {
    // homeHeroRoot is the root itself, not a child, so it is cast rather than looked up. The cast
    // runs before any lookup, so a root that is not a LinearLayout throws ClassCastException
    // before the missing-id check is reached.
    LinearLayout homeHeroRoot = (LinearLayout) rootView;

    int id;
    // Each step stores its id before searching. A null result breaks out with id still naming the
    // absent view. Only the first missing id in this order is reported, and the later ones are
    // never checked.
    missingId: {
      id = R.id.tv_home_hero_date;
      TextView tvHomeHeroDate = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeHeroDate == null) {
        break missingId;
      }

      id = R.id.tv_home_hero_holiday;
      TextView tvHomeHeroHoliday = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeHeroHoliday == null) {
        break missingId;
      }

      id = R.id.tv_home_hero_lunar;
      TextView tvHomeHeroLunar = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeHeroLunar == null) {
        break missingId;
      }

      id = R.id.tv_home_hero_time;
      TextView tvHomeHeroTime = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeHeroTime == null) {
        break missingId;
      }

      id = R.id.tv_home_hero_week;
      TextView tvHomeHeroWeek = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeHeroWeek == null) {
        break missingId;
      }

      return new LayoutHomeHeroBinding((LinearLayout) rootView, homeHeroRoot, tvHomeHeroDate,
          tvHomeHeroHoliday, tvHomeHeroLunar, tvHomeHeroTime, tvHomeHeroWeek);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // If attachToParent was true, the root is already inside parent when this is thrown.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
