/*
 * Binds the timer card, which holds a tab row for countdown and stopwatch, title and subtitle
 * texts, and two nested panels. bind finds each panel view by id and immediately binds it with the
 * panel's own binding class, so the card's fields expose typed sub-holders instead of raw views. A
 * missing view in the card or inside either panel makes bind throw NullPointerException naming
 * that id, and no partial holder is returned. The panels are checked first, so a problem inside a
 * panel is reported before any missing tab or text.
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

public final class LayoutToolsTimerCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested holder rather than a View; its getRoot() returns the panel LinearLayout that bind
   * found under R.id.panelCountdown.
   */
  @NonNull
  public final LayoutToolsCountdownPanelBinding panelCountdown;

  @NonNull
  public final LayoutToolsStopwatchPanelBinding panelStopwatch;

  @NonNull
  public final TextView tabCountdown;

  @NonNull
  public final TextView tabStopwatch;

  @NonNull
  public final LinearLayout toolsTimerTabGroup;

  @NonNull
  public final TextView tvTimerCardTitle;

  @NonNull
  public final TextView tvTimerSubtitle;

  private LayoutToolsTimerCardBinding(@NonNull LinearLayout rootView,
      @NonNull LayoutToolsCountdownPanelBinding panelCountdown,
      @NonNull LayoutToolsStopwatchPanelBinding panelStopwatch, @NonNull TextView tabCountdown,
      @NonNull TextView tabStopwatch, @NonNull LinearLayout toolsTimerTabGroup,
      @NonNull TextView tvTimerCardTitle, @NonNull TextView tvTimerSubtitle) {
    this.rootView = rootView;
    this.panelCountdown = panelCountdown;
    this.panelStopwatch = panelStopwatch;
    this.tabCountdown = tabCountdown;
    this.tabStopwatch = tabStopwatch;
    this.toolsTimerTabGroup = toolsTimerTabGroup;
    this.tvTimerCardTitle = tvTimerCardTitle;
    this.tvTimerSubtitle = tvTimerSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutToolsTimerCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutToolsTimerCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_tools_timer_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutToolsTimerCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.panelCountdown;
      View panelCountdown = ViewBindings.findChildViewById(rootView, id);
      if (panelCountdown == null) {
        break missingId;
      }
      // Binding the panel here, before later card ids are checked, means a view missing inside the
      // panel throws from the nested bind with the inner id, such as btnCountdownVoiceHint, even
      // if a card-level text is also missing.
      LayoutToolsCountdownPanelBinding binding_panelCountdown = LayoutToolsCountdownPanelBinding.bind(panelCountdown);

      id = R.id.panelStopwatch;
      View panelStopwatch = ViewBindings.findChildViewById(rootView, id);
      if (panelStopwatch == null) {
        break missingId;
      }
      // The nested bind casts this view to LinearLayout, so the included panel's root must be one.
      LayoutToolsStopwatchPanelBinding binding_panelStopwatch = LayoutToolsStopwatchPanelBinding.bind(panelStopwatch);

      id = R.id.tabCountdown;
      TextView tabCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tabCountdown == null) {
        break missingId;
      }

      id = R.id.tabStopwatch;
      TextView tabStopwatch = ViewBindings.findChildViewById(rootView, id);
      if (tabStopwatch == null) {
        break missingId;
      }

      id = R.id.toolsTimerTabGroup;
      LinearLayout toolsTimerTabGroup = ViewBindings.findChildViewById(rootView, id);
      if (toolsTimerTabGroup == null) {
        break missingId;
      }

      id = R.id.tvTimerCardTitle;
      TextView tvTimerCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTimerCardTitle == null) {
        break missingId;
      }

      id = R.id.tvTimerSubtitle;
      TextView tvTimerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTimerSubtitle == null) {
        break missingId;
      }

      return new LayoutToolsTimerCardBinding((LinearLayout) rootView, binding_panelCountdown,
          binding_panelStopwatch, tabCountdown, tabStopwatch, toolsTimerTabGroup, tvTimerCardTitle,
          tvTimerSubtitle);
    }
    // Only card-level ids reach here; failures inside a panel were already thrown by that panel's
    // own bind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
