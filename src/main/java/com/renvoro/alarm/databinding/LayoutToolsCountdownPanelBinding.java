/*
 * Holds typed references to the countdown panel's three buttons and its circular countdown view,
 * built by bind after either inflate overload. bind checks the four ids in a fixed order. It stops
 * at the first one that is missing and throws with its resource name, so a returned object has
 * every field set. The timer card's binding also calls this bind on the nested panel view it
 * finds.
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
import com.renvoro.alarm.view.CircularCountdownView;

public final class LayoutToolsCountdownPanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCountdownPrimary;

  @NonNull
  public final MaterialButton btnCountdownSecondary;

  @NonNull
  public final MaterialButton btnCountdownVoiceHint;

  @NonNull
  public final CircularCountdownView circularCountdown;

  private LayoutToolsCountdownPanelBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCountdownPrimary, @NonNull MaterialButton btnCountdownSecondary,
      @NonNull MaterialButton btnCountdownVoiceHint,
      @NonNull CircularCountdownView circularCountdown) {
    this.rootView = rootView;
    this.btnCountdownPrimary = btnCountdownPrimary;
    this.btnCountdownSecondary = btnCountdownSecondary;
    this.btnCountdownVoiceHint = btnCountdownVoiceHint;
    this.circularCountdown = circularCountdown;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutToolsCountdownPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutToolsCountdownPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here even when attaching, so the returned root is the inflated panel
    // rather than parent. addView then attaches it when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_tools_countdown_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutToolsCountdownPanelBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so the throw below names exactly the view that was
    // not found.
    int id;
    missingId: {
      id = R.id.btnCountdownPrimary;
      MaterialButton btnCountdownPrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnCountdownPrimary == null) {
        break missingId;
      }

      id = R.id.btnCountdownSecondary;
      MaterialButton btnCountdownSecondary = ViewBindings.findChildViewById(rootView, id);
      if (btnCountdownSecondary == null) {
        break missingId;
      }

      id = R.id.btnCountdownVoiceHint;
      MaterialButton btnCountdownVoiceHint = ViewBindings.findChildViewById(rootView, id);
      if (btnCountdownVoiceHint == null) {
        break missingId;
      }

      id = R.id.circularCountdown;
      CircularCountdownView circularCountdown = ViewBindings.findChildViewById(rootView, id);
      if (circularCountdown == null) {
        break missingId;
      }

      // The root cast happens only after all four children are found, so a root of the wrong type
      // surfaces as ClassCastException rather than as a missing-id error.
      return new LayoutToolsCountdownPanelBinding((LinearLayout) rootView, btnCountdownPrimary,
          btnCountdownSecondary, btnCountdownVoiceHint, circularCountdown);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
