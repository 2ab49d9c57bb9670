/*
 * Binds the three views of the include_overlay_permission_card_content layout, a button, a message
 * and a title, under a LinearLayout root. inflate creates the tree and passes it to bind. bind
 * looks the views up in that order and returns a holder of final references, or throws for the
 * first id it cannot find.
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

import com.google.android.material.button.MaterialButton;
import com.renvoro.alarm.R;

public final class IncludeOverlayPermissionCardContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton overlayPermissionCardButton;

  @NonNull
  public final TextView overlayPermissionCardMessage;

  @NonNull
  public final TextView overlayPermissionCardTitle;

  private IncludeOverlayPermissionCardContentBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton overlayPermissionCardButton,
      @NonNull TextView overlayPermissionCardMessage,
      @NonNull TextView overlayPermissionCardTitle) {
    this.rootView = rootView;
    this.overlayPermissionCardButton = overlayPermissionCardButton;
    this.overlayPermissionCardMessage = overlayPermissionCardMessage;
    this.overlayPermissionCardTitle = overlayPermissionCardTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeOverlayPermissionCardContentBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates without a parent or attachment, so the caller places getRoot() in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeOverlayPermissionCardContentBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; the view is added below, and only if attachToParent
    // is true.
    View root = inflater.inflate(R.layout.include_overlay_permission_card_content, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeOverlayPermissionCardContentBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; id then names that view.
    int id;
    missingId: {
      id = R.id.overlayPermissionCardButton;
      // The found view is cast at assignment, so a view that is not a MaterialButton under this id
      // throws ClassCastException instead of breaking out.
      MaterialButton overlayPermissionCardButton = ViewBindings.findChildViewById(rootView, id);
      if (overlayPermissionCardButton == null) {
        break missingId;
      }

      id = R.id.overlayPermissionCardMessage;
      TextView overlayPermissionCardMessage = ViewBindings.findChildViewById(rootView, id);
      if (overlayPermissionCardMessage == null) {
        break missingId;
      }

      id = R.id.overlayPermissionCardTitle;
      TextView overlayPermissionCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (overlayPermissionCardTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all three lookups succeed; a root of another
      // type throws ClassCastException here.
      return new IncludeOverlayPermissionCardContentBinding((LinearLayout) rootView,
          overlayPermissionCardButton, overlayPermissionCardMessage, overlayPermissionCardTitle);
    }
    // For example, "com.renvoro.alarm:id/overlayPermissionCardMessage" when the message view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Because the button is checked first, a layout missing both the button and the title reports
    // overlayPermissionCardButton.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
