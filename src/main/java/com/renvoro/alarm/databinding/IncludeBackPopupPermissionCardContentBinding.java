/*
 * Binds the four views of the include_back_popup_permission_card_content layout, a title, a
 * message and two buttons, under a LinearLayout root. inflate builds the tree and defers to bind.
 * bind looks the four ids up in turn and either returns the holder or throws for the first one
 * that is absent. The class keeps no state beyond the final view references it was built with.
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

public final class IncludeBackPopupPermissionCardContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView backPopupPermissionCardMessage;

  @NonNull
  public final TextView backPopupPermissionCardTitle;

  @NonNull
  public final MaterialButton backPopupPermissionDismissButton;

  @NonNull
  public final MaterialButton backPopupPermissionGuideButton;

  private IncludeBackPopupPermissionCardContentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView backPopupPermissionCardMessage,
      @NonNull TextView backPopupPermissionCardTitle,
      @NonNull MaterialButton backPopupPermissionDismissButton,
      @NonNull MaterialButton backPopupPermissionGuideButton) {
    this.rootView = rootView;
    this.backPopupPermissionCardMessage = backPopupPermissionCardMessage;
    this.backPopupPermissionCardTitle = backPopupPermissionCardTitle;
    this.backPopupPermissionDismissButton = backPopupPermissionDismissButton;
    this.backPopupPermissionGuideButton = backPopupPermissionGuideButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeBackPopupPermissionCardContentBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller must add getRoot() to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeBackPopupPermissionCardContentBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params; the view is attached by the branch below, and
    // only when attachToParent is true.
    View root = inflater.inflate(R.layout.include_back_popup_permission_card_content, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeBackPopupPermissionCardContentBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; id then names that view.
    int id;
    missingId: {
      id = R.id.backPopupPermissionCardMessage;
      // The result is cast at assignment, so a view of the wrong class under this id throws
      // ClassCastException instead of breaking out.
      TextView backPopupPermissionCardMessage = ViewBindings.findChildViewById(rootView, id);
      if (backPopupPermissionCardMessage == null) {
        break missingId;
      }

      id = R.id.backPopupPermissionCardTitle;
      TextView backPopupPermissionCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (backPopupPermissionCardTitle == null) {
        break missingId;
      }

      id = R.id.backPopupPermissionDismissButton;
      // Both buttons are typed as MaterialButton, so a plain Button under either id fails the
      // cast.
      MaterialButton backPopupPermissionDismissButton = ViewBindings.findChildViewById(rootView, id);
      if (backPopupPermissionDismissButton == null) {
        break missingId;
      }

      id = R.id.backPopupPermissionGuideButton;
      MaterialButton backPopupPermissionGuideButton = ViewBindings.findChildViewById(rootView, id);
      if (backPopupPermissionGuideButton == null) {
        break missingId;
      }

      // The root cast happens only after all four lookups pass. A root that is not a LinearLayout
      // throws ClassCastException.
      return new IncludeBackPopupPermissionCardContentBinding((LinearLayout) rootView,
          backPopupPermissionCardMessage, backPopupPermissionCardTitle,
          backPopupPermissionDismissButton, backPopupPermissionGuideButton);
    }
    // The message carries the full name, e.g.
    // "com.renvoro.alarm:id/backPopupPermissionGuideButton".
    String missingId = rootView.getResources().getResourceName(id);
    // The lookup order is message, title, dismiss button, guide button. So with both buttons
    // missing, the message names backPopupPermissionDismissButton.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
