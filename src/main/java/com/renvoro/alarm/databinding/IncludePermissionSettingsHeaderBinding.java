/*
 * Binds the include_permission_settings_header layout. inflate builds the tree, and bind looks up
 * four children by ID and wraps them, with the root, in final fields. The root ConstraintLayout is
 * also exposed as permissionPageHeader, taken by a cast because child lookups do not search the
 * root itself. A missing child raises NullPointerException naming the first absent ID.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

public final class IncludePermissionSettingsHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final FrameLayout permissionHeaderIconWrap;

  /**
   * The same object as the root returned by getRoot, not a separate child.
   */
  @NonNull
  public final ConstraintLayout permissionPageHeader;

  @NonNull
  public final TextView permissionPageTitle;

  @NonNull
  public final TextView permissionSubtitleText;

  private IncludePermissionSettingsHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnClose, @NonNull FrameLayout permissionHeaderIconWrap,
      @NonNull ConstraintLayout permissionPageHeader, @NonNull TextView permissionPageTitle,
      @NonNull TextView permissionSubtitleText) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.permissionHeaderIconWrap = permissionHeaderIconWrap;
    this.permissionPageHeader = permissionPageHeader;
    this.permissionPageTitle = permissionPageTitle;
    this.permissionSubtitleText = permissionSubtitleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludePermissionSettingsHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludePermissionSettingsHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching stays false so the result is the inflated header, not the parent. attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.include_permission_settings_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludePermissionSettingsHeaderBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order btnClose, permission_header_icon_wrap, permission_page_title,
    // permissionSubtitleText. For example, if only the icon wrap is missing, btnClose is found, id
    // stays at R.id.permission_header_icon_wrap, and that name is reported.
    missingId: {
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.permission_header_icon_wrap;
      FrameLayout permissionHeaderIconWrap = ViewBindings.findChildViewById(rootView, id);
      if (permissionHeaderIconWrap == null) {
        break missingId;
      }

      // No lookup and no change to id here: the header is the root itself, so a root of another
      // type throws ClassCastException instead of the missing-view message.
      ConstraintLayout permissionPageHeader = (ConstraintLayout) rootView;

      id = R.id.permission_page_title;
      TextView permissionPageTitle = ViewBindings.findChildViewById(rootView, id);
      if (permissionPageTitle == null) {
        break missingId;
      }

      id = R.id.permissionSubtitleText;
      TextView permissionSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (permissionSubtitleText == null) {
        break missingId;
      }

      return new IncludePermissionSettingsHeaderBinding((ConstraintLayout) rootView, btnClose,
          permissionHeaderIconWrap, permissionPageHeader, permissionPageTitle,
          permissionSubtitleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
