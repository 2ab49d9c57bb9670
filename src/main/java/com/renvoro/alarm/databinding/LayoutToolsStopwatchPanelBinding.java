/*
 * Exposes the stopwatch panel's primary, reset and voice-setting buttons plus its circular
 * stopwatch view as final fields of one holder. Both inflate overloads load the same layout
 * resource and hand the root to bind. bind may also be called directly on a view that already
 * exists, as the timer card binding does. Lookups run in a fixed order, and the first missing one
 * aborts binding with an exception that names it.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.alarm.R;
import com.renvoro.alarm.view.CircularStopwatchView;

public final class LayoutToolsStopwatchPanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnStopwatchPrimary;

  @NonNull
  public final MaterialButton btnStopwatchReset;

  @NonNull
  public final MaterialButton btnStopwatchVoiceSetting;

  /**
   * Declared as CircularStopwatchView, so the view under this id must be that class; if it is
   * another class, the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final CircularStopwatchView circularStopwatch;

  private LayoutToolsStopwatchPanelBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnStopwatchPrimary, @NonNull MaterialButton btnStopwatchReset,
      @NonNull MaterialButton btnStopwatchVoiceSetting,
      @NonNull CircularStopwatchView circularStopwatch) {
    this.rootView = rootView;
    this.btnStopwatchPrimary = btnStopwatchPrimary;
    this.btnStopwatchReset = btnStopwatchReset;
    this.btnStopwatchVoiceSetting = btnStopwatchVoiceSetting;
    this.circularStopwatch = circularStopwatch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root's layout attributes from the resource are not turned
   * into layout parameters until it is added somewhere.
   */
  @NonNull
  public static LayoutToolsStopwatchPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutToolsStopwatchPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_tools_stopwatch_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutToolsStopwatchPanelBinding bind(@NonNull View rootView) {
    // Updated before every lookup so the labeled break leaves the missing id here. If primary and
    // reset are found but voice setting is not, id equals R.id.btnStopwatchVoiceSetting when the
    // block exits.
    int id;
    missingId: {
      id = R.id.btnStopwatchPrimary;
      MaterialButton btnStopwatchPrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnStopwatchPrimary == null) {
        break missingId;
      }

      id = R.id.btnStopwatchReset;
      MaterialButton btnStopwatchReset = ViewBindings.findChildViewById(rootView, id);
      if (btnStopwatchReset == null) {
        break missingId;
      }

      id = R.id.btnStopwatchVoiceSetting;
      MaterialButton btnStopwatchVoiceSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnStopwatchVoiceSetting == null) {
        break missingId;
      }

      id = R.id.circularStopwatch;
      CircularStopwatchView circularStopwatch = ViewBindings.findChildViewById(rootView, id);
      if (circularStopwatch == null) {
        break missingId;
      }

      return new LayoutToolsStopwatchPanelBinding((LinearLayout) rootView, btnStopwatchPrimary,
          btnStopwatchReset, btnStopwatchVoiceSetting, circularStopwatch);
    }
    // For example, this reads "com.renvoro.alarm:id/btnStopwatchReset" when that button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
