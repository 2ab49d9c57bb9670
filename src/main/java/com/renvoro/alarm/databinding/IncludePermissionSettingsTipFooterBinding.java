/*
 * Binds the include_permission_settings_tip_footer layout. Its LinearLayout root is exposed both
 * through getRoot and as permissionTipFooter, alongside one TextView found by ID. bind throws
 * NullPointerException naming that ID if the text view is absent.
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

public final class IncludePermissionSettingsTipFooterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout permissionTipFooter;

  @NonNull
  public final TextView permissionTipText;

  private IncludePermissionSettingsTipFooterBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout permissionTipFooter, @NonNull TextView permissionTipText) {
    this.rootView = rootView;
    this.permissionTipFooter = permissionTipFooter;
    this.permissionTipText = permissionTipText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludePermissionSettingsTipFooterBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludePermissionSettingsTipFooterBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, then added by addView only when attachToParent is true, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.include_permission_settings_tip_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludePermissionSettingsTipFooterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The footer is the root itself, cast rather than looked up. id is not assigned yet, which
      // compiles because the only break follows the assignment below.
      LinearLayout permissionTipFooter = (LinearLayout) rootView;

      id = R.id.permissionTipText;
      TextView permissionTipText = ViewBindings.findChildViewById(rootView, id);
      if (permissionTipText == null) {
        break missingId;
      }

      // The first and second arguments are the same view object.
      return new IncludePermissionSettingsTipFooterBinding((LinearLayout) rootView,
          permissionTipFooter, permissionTipText);
    }
    // Reachable only when permissionTipText was not found, so the reported name is always that of
    // R.id.permissionTipText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
