/*
 * Gives typed access to the five views of layout_ring_theme_hub_preview_row under a LinearLayout
 * root. Both inflate overloads end in bind. bind finds the children by id in a fixed order and
 * calls the private constructor only when all five exist, so each field of a returned binding is
 * non-null.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

public final class LayoutRingThemeHubPreviewRowBinding implements ViewBinding {
  /**
   * This is the layout's own root, not a parent. It has no public field, so callers reach it only
   * through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView hubPreviewDesc;

  @NonNull
  public final ImageView hubPreviewIcon;

  @NonNull
  public final FrameLayout hubPreviewIconTile;

  @NonNull
  public final TextView hubPreviewStatus;

  @NonNull
  public final TextView hubPreviewTitle;

  private LayoutRingThemeHubPreviewRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView hubPreviewDesc, @NonNull ImageView hubPreviewIcon,
      @NonNull FrameLayout hubPreviewIconTile, @NonNull TextView hubPreviewStatus,
      @NonNull TextView hubPreviewTitle) {
    this.rootView = rootView;
    this.hubPreviewDesc = hubPreviewDesc;
    this.hubPreviewIcon = hubPreviewIcon;
    this.hubPreviewIconTile = hubPreviewIconTile;
    this.hubPreviewStatus = hubPreviewStatus;
    this.hubPreviewTitle = hubPreviewTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRingThemeHubPreviewRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Nothing is attached here, so the caller must add the returned root to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRingThemeHubPreviewRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the row's own root is returned, and attaching is done
    // separately with addView. If attachToParent is true and parent is null, addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.layout_ring_theme_hub_preview_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRingThemeHubPreviewRowBinding bind(@NonNull View rootView) {
    int id;
    // If hub_preview_desc is found but hub_preview_icon is not, the break leaves id at
    // hub_preview_icon. That is the name the exception reports, and the later ids are never
    // checked.
    missingId: {
      id = R.id.hub_preview_desc;
      TextView hubPreviewDesc = ViewBindings.findChildViewById(rootView, id);
      if (hubPreviewDesc == null) {
        break missingId;
      }

      id = R.id.hub_preview_icon;
      ImageView hubPreviewIcon = ViewBindings.findChildViewById(rootView, id);
      if (hubPreviewIcon == null) {
        break missingId;
      }

      id = R.id.hub_preview_icon_tile;
      // A view under hub_preview_icon_tile that is not a FrameLayout throws ClassCastException at
      // this assignment.
      FrameLayout hubPreviewIconTile = ViewBindings.findChildViewById(rootView, id);
      if (hubPreviewIconTile == null) {
        break missingId;
      }

      id = R.id.hub_preview_status;
      TextView hubPreviewStatus = ViewBindings.findChildViewById(rootView, id);
      if (hubPreviewStatus == null) {
        break missingId;
      }

      id = R.id.hub_preview_title;
      TextView hubPreviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (hubPreviewTitle == null) {
        break missingId;
      }

      // The LinearLayout cast happens only here, after all five lookups. A wrongly typed root with
      // every child present throws ClassCastException. A root missing a child throws the
      // missing-id exception first.
      return new LayoutRingThemeHubPreviewRowBinding((LinearLayout) rootView, hubPreviewDesc,
          hubPreviewIcon, hubPreviewIconTile, hubPreviewStatus, hubPreviewTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // With attachToParent true, the root has already been added to parent when this is thrown.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
