/*
 * Wraps the view tree of R.layout.activity_ring_theme_panel in typed references to six required
 * views: the header parts, a back button and the theme list container. Both inflate overloads
 * build the tree and pass it to bind, and callers holding an existing tree call bind directly.
 * Every route ends in bind, so a layout lacking any of the six views fails in one place, with a
 * NullPointerException naming the missing ID.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

public final class ActivityRingThemePanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnPanelBack;

  @NonNull
  public final ConstraintLayout panelHeader;

  @NonNull
  public final LinearLayout panelThemeListContainer;

  @NonNull
  public final TextView tvPanelHeaderBell;

  @NonNull
  public final TextView tvPanelSubtitle;

  @NonNull
  public final TextView tvPanelTitle;

  /**
   * Only bind calls this, and only after every lookup has returned non-null, so each public field
   * is set once and never holds null.
   */
  private ActivityRingThemePanelBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnPanelBack, @NonNull ConstraintLayout panelHeader,
      @NonNull LinearLayout panelThemeListContainer, @NonNull TextView tvPanelHeaderBell,
      @NonNull TextView tvPanelSubtitle, @NonNull TextView tvPanelTitle) {
    this.rootView = rootView;
    this.btnPanelBack = btnPanelBack;
    this.panelHeader = panelHeader;
    this.panelThemeListContainer = panelThemeListContainer;
    this.tvPanelHeaderBell = tvPanelHeaderBell;
    this.tvPanelSubtitle = tvPanelSubtitle;
    this.tvPanelTitle = tvPanelTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRingThemePanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent layout params and stays detached until
    // the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRingThemePanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed so the inflater never attaches; the parent still supplies layout params, and
    // attaching happens by hand below so bind sees the same root either way.
    View root = inflater.inflate(R.layout.activity_ring_theme_panel, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRingThemePanelBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to report its resource ID.
    int id;
    // Lookups run in field order and stop at the first miss; e.g. if btn_panel_back is found but
    // panel_header is not, id still holds R.id.panel_header when the break lands.
    missingId: {
      id = R.id.btn_panel_back;
      ImageButton btnPanelBack = ViewBindings.findChildViewById(rootView, id);
      if (btnPanelBack == null) {
        break missingId;
      }

      id = R.id.panel_header;
      ConstraintLayout panelHeader = ViewBindings.findChildViewById(rootView, id);
      if (panelHeader == null) {
        break missingId;
      }

      id = R.id.panel_theme_list_container;
      LinearLayout panelThemeListContainer = ViewBindings.findChildViewById(rootView, id);
      if (panelThemeListContainer == null) {
        break missingId;
      }

      id = R.id.tv_panel_header_bell;
      TextView tvPanelHeaderBell = ViewBindings.findChildViewById(rootView, id);
      if (tvPanelHeaderBell == null) {
        break missingId;
      }

      id = R.id.tv_panel_subtitle;
      TextView tvPanelSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPanelSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_panel_title;
      TextView tvPanelTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPanelTitle == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout; any other root type fails this cast with a
      // ClassCastException.
      return new ActivityRingThemePanelBinding((LinearLayout) rootView, btnPanelBack, panelHeader,
          panelThemeListContainer, tvPanelHeaderBell, tvPanelSubtitle, tvPanelTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
