/*
 * Wraps the battery card layout so callers reach its root and four text lines through typed fields
 * instead of repeated lookups. Either inflate overload ends in bind, which resolves each child by
 * id in a fixed order. bind either returns a fully populated holder or throws naming the first id
 * it could not find. The root LinearLayout doubles as the toolsBatteryCard field, so both
 * references point to one view. The fields are final and the constructor is private, so instances
 * come only from bind.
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

public final class LayoutToolsBatteryCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView: bind takes it by casting the root rather than by an id lookup.
   */
  @NonNull
  public final LinearLayout toolsBatteryCard;

  @NonNull
  public final TextView tvBatteryCardTitle;

  @NonNull
  public final TextView tvBatteryLevelLine;

  @NonNull
  public final TextView tvBatteryStatusLine;

  @NonNull
  public final TextView tvBatteryThresholdLine;

  private LayoutToolsBatteryCardBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout toolsBatteryCard, @NonNull TextView tvBatteryCardTitle,
      @NonNull TextView tvBatteryLevelLine, @NonNull TextView tvBatteryStatusLine,
      @NonNull TextView tvBatteryThresholdLine) {
    this.rootView = rootView;
    this.toolsBatteryCard = toolsBatteryCard;
    this.tvBatteryCardTitle = tvBatteryCardTitle;
    this.tvBatteryLevelLine = tvBatteryLevelLine;
    this.tvBatteryStatusLine = tvBatteryStatusLine;
    this.tvBatteryThresholdLine = tvBatteryThresholdLine;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutToolsBatteryCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutToolsBatteryCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false still lets parent supply layout parameters while leaving
    // the add to the next step. When attachToParent is true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.layout_tools_battery_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutToolsBatteryCardBinding bind(@NonNull View rootView) {
    // Throws ClassCastException if the inflated root is not a LinearLayout, before any child is
    // checked.
    LinearLayout toolsBatteryCard = (LinearLayout) rootView;
    // id is set before each lookup, so after a break it holds the first missing view's id; the
    // lookup order decides which one is reported when several are absent.
    int id;
    missingId: {
      id = R.id.tvBatteryCardTitle;
      TextView tvBatteryCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryCardTitle == null) {
        break missingId;
      }

      id = R.id.tvBatteryLevelLine;
      TextView tvBatteryLevelLine = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryLevelLine == null) {
        break missingId;
      }

      id = R.id.tvBatteryStatusLine;
      TextView tvBatteryStatusLine = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryStatusLine == null) {
        break missingId;
      }

      id = R.id.tvBatteryThresholdLine;
      TextView tvBatteryThresholdLine = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryThresholdLine == null) {
        break missingId;
      }

      return new LayoutToolsBatteryCardBinding((LinearLayout) rootView, toolsBatteryCard,
          tvBatteryCardTitle, tvBatteryLevelLine, tvBatteryStatusLine, tvBatteryThresholdLine);
    }
    // This gives a name such as "com.renvoro.alarm:id/tvBatteryLevelLine".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
