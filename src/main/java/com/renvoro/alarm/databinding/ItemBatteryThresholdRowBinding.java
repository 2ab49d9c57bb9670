/*
 * Binds the item_battery_threshold_row layout: a LinearLayout root holding an ImageView and a
 * percent TextView, each fetched once by ID in bind and then kept in final fields. The root has no
 * field of its own and is reached only through getRoot.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

public final class ItemBatteryThresholdRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as ImageView, so an ImageButton or any other ImageView subclass with this ID also
   * satisfies the lookup.
   */
  @NonNull
  public final ImageView btnDeleteBatteryThreshold;

  @NonNull
  public final TextView tvBatteryThresholdPercent;

  private ItemBatteryThresholdRowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnDeleteBatteryThreshold,
      @NonNull TextView tvBatteryThresholdPercent) {
    this.rootView = rootView;
    this.btnDeleteBatteryThreshold = btnDeleteBatteryThreshold;
    this.tvBatteryThresholdPercent = tvBatteryThresholdPercent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBatteryThresholdRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBatteryThresholdRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false and added by addView only when attachToParent is true, which then
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_battery_threshold_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBatteryThresholdRowBinding bind(@NonNull View rootView) {
    int id;
    // The delete view is checked before the percent text, so if both are missing the message names
    // btnDeleteBatteryThreshold's resource.
    missingId: {
      id = R.id.btnDeleteBatteryThreshold;
      ImageView btnDeleteBatteryThreshold = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteBatteryThreshold == null) {
        break missingId;
      }

      id = R.id.tvBatteryThresholdPercent;
      TextView tvBatteryThresholdPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryThresholdPercent == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after both lookups succeed. A root that is not a ViewGroup
      // makes the first lookup return null and the missing-view path is taken, while a ViewGroup
      // of another type that holds both children throws ClassCastException here.
      return new ItemBatteryThresholdRowBinding((LinearLayout) rootView,
          btnDeleteBatteryThreshold, tvBatteryThresholdPercent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
