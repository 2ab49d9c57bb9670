/*
 * Gives typed access to the views of the activity_general_settings layout, whose root is a
 * LinearLayout. inflate builds the tree, and bind checks the five child views in turn, so the
 * constructor runs only once all of them are found. The first absent id ends the lookup with an
 * exception that names it. getRoot returns the root typed as LinearLayout.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

public final class ActivityGeneralSettingsBinding implements ViewBinding {
  /**
   * bind casts the given view to LinearLayout, so a root of another type fails with
   * ClassCastException at the return.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnGeneralSettingsBack;

  /**
   * Found by id among the root's descendants, so it is a separate view from the root even though
   * both are LinearLayouts.
   */
  @NonNull
  public final LinearLayout generalSettingsContent;

  /**
   * Typed as the androidx ConstraintLayout, so a view of another class under this id fails the
   * assignment in bind.
   */
  @NonNull
  public final ConstraintLayout generalSettingsHeader;

  @NonNull
  public final ImageView ivGeneralSettingsIcon;

  @NonNull
  public final TextView tvGeneralSettingsTitle;

  private ActivityGeneralSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnGeneralSettingsBack,
      @NonNull LinearLayout generalSettingsContent,
      @NonNull ConstraintLayout generalSettingsHeader, @NonNull ImageView ivGeneralSettingsIcon,
      @NonNull TextView tvGeneralSettingsTitle) {
    this.rootView = rootView;
    this.btnGeneralSettingsBack = btnGeneralSettingsBack;
    this.generalSettingsContent = generalSettingsContent;
    this.generalSettingsHeader = generalSettingsHeader;
    this.ivGeneralSettingsIcon = ivGeneralSettingsIcon;
    this.tvGeneralSettingsTitle = tvGeneralSettingsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGeneralSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGeneralSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout's own root is kept rather than the parent, and the parent only supplies layout
    // params.
    View root = inflater.inflate(R.layout.activity_general_settings, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGeneralSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, and each failure breaks to the error path with id still set to
    // the failed one. For example, if general_settings_header is absent, id ends as
    // R.id.general_settings_header and the message names it.
    missingId: {
      id = R.id.btn_general_settings_back;
      ImageButton btnGeneralSettingsBack = ViewBindings.findChildViewById(rootView, id);
      if (btnGeneralSettingsBack == null) {
        break missingId;
      }

      id = R.id.general_settings_content;
      LinearLayout generalSettingsContent = ViewBindings.findChildViewById(rootView, id);
      if (generalSettingsContent == null) {
        break missingId;
      }

      id = R.id.general_settings_header;
      ConstraintLayout generalSettingsHeader = ViewBindings.findChildViewById(rootView, id);
      if (generalSettingsHeader == null) {
        break missingId;
      }

      id = R.id.iv_general_settings_icon;
      ImageView ivGeneralSettingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivGeneralSettingsIcon == null) {
        break missingId;
      }

      id = R.id.tv_general_settings_title;
      TextView tvGeneralSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGeneralSettingsTitle == null) {
        break missingId;
      }

      // Every lookup has passed at this point, so all arguments are non-null.
      return new ActivityGeneralSettingsBinding((LinearLayout) rootView, btnGeneralSettingsBack,
          generalSettingsContent, generalSettingsHeader, ivGeneralSettingsIcon,
          tvGeneralSettingsTitle);
    }
    // Converts the failed id into its resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
