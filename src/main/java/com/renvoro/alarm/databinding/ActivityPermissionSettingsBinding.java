/*
 * Binds the activity_permission_settings layout to typed references. inflate builds the view tree
 * and hands it to bind, which finds the card and the scroll view below the root and casts the root
 * itself to ConstraintLayout; the private constructor then stores all three. A binding is only
 * made through inflate or bind, and a missing required view stops bind with a NullPointerException
 * that names that id.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.renvoro.alarm.R;

public final class ActivityPermissionSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView permissionPageCard;

  /**
   * Holds the same object as rootView, because bind casts the root instead of searching for a
   * child with this id.
   */
  @NonNull
  public final ConstraintLayout permissionPageRoot;

  @NonNull
  public final NestedScrollView permissionScrollView;

  private ActivityPermissionSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView permissionPageCard, @NonNull ConstraintLayout permissionPageRoot,
      @NonNull NestedScrollView permissionScrollView) {
    this.rootView = rootView;
    this.permissionPageCard = permissionPageCard;
    this.permissionPageRoot = permissionPageRoot;
    this.permissionScrollView = permissionScrollView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPermissionSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPermissionSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false still lets the parent supply LayoutParams, and the root
    // is then added by hand. A null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.activity_permission_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPermissionSettingsBinding bind(@NonNull View rootView) {
    // id always holds the last looked-up view, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.permissionPageCard;
      MaterialCardView permissionPageCard = ViewBindings.findChildViewById(rootView, id);
      if (permissionPageCard == null) {
        break missingId;
      }

      ConstraintLayout permissionPageRoot = (ConstraintLayout) rootView;

      id = R.id.permissionScrollView;
      NestedScrollView permissionScrollView = ViewBindings.findChildViewById(rootView, id);
      if (permissionScrollView == null) {
        break missingId;
      }

      return new ActivityPermissionSettingsBinding((ConstraintLayout) rootView, permissionPageCard,
          permissionPageRoot, permissionScrollView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // If both views are missing, only permissionPageCard is named, because it is checked first.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
