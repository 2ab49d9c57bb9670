/*
 * Binds the overlay_ring_theme_wechat_video layout to typed fields. It follows the same
 * inflate-then-bind path as the non-video WeChat theme binding but resolves nine views, with no
 * slide-hint text. Instances come only from bind, which requires every view before it constructs
 * anything, so each field is non-null for the binding's whole life. A layout edit that drops or
 * renames one of these ids turns into an exception at bind time that names the id.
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

public final class OverlayRingThemeWechatVideoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView themeAvatar;

  @NonNull
  public final FrameLayout themeAvatarPulseTarget;

  @NonNull
  public final FrameLayout themeBtnAccept;

  @NonNull
  public final FrameLayout themeBtnDecline;

  @NonNull
  public final LinearLayout themeBtnMessage;

  @NonNull
  public final LinearLayout themeBtnRemind;

  @NonNull
  public final TextView themeCallerName;

  @NonNull
  public final TextView themeCallerSubtitle;

  @NonNull
  public final ImageView themeWechatTypeIcon;

  private OverlayRingThemeWechatVideoBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView themeAvatar, @NonNull FrameLayout themeAvatarPulseTarget,
      @NonNull FrameLayout themeBtnAccept, @NonNull FrameLayout themeBtnDecline,
      @NonNull LinearLayout themeBtnMessage, @NonNull LinearLayout themeBtnRemind,
      @NonNull TextView themeCallerName, @NonNull TextView themeCallerSubtitle,
      @NonNull ImageView themeWechatTypeIcon) {
    this.rootView = rootView;
    this.themeAvatar = themeAvatar;
    this.themeAvatarPulseTarget = themeAvatarPulseTarget;
    this.themeBtnAccept = themeBtnAccept;
    this.themeBtnDecline = themeBtnDecline;
    this.themeBtnMessage = themeBtnMessage;
    this.themeBtnRemind = themeBtnRemind;
    this.themeCallerName = themeCallerName;
    this.themeCallerSubtitle = themeCallerSubtitle;
    this.themeWechatTypeIcon = themeWechatTypeIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayRingThemeWechatVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the caller must add getRoot to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayRingThemeWechatVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the root view, not the parent, comes back to be bound.
    // Attaching is done afterwards by addView, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.overlay_ring_theme_wechat_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayRingThemeWechatVideoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The id variable is set before each lookup so that, after a break, it still holds the id that
    // failed. Lookups run from theme_avatar to theme_wechat_type_icon, so if several views are
    // absent only the first in that order is reported.
    missingId: {
      id = R.id.theme_avatar;
      ImageView themeAvatar = ViewBindings.findChildViewById(rootView, id);
      if (themeAvatar == null) {
        break missingId;
      }

      id = R.id.theme_avatar_pulse_target;
      FrameLayout themeAvatarPulseTarget = ViewBindings.findChildViewById(rootView, id);
      if (themeAvatarPulseTarget == null) {
        break missingId;
      }

      id = R.id.theme_btn_accept;
      FrameLayout themeBtnAccept = ViewBindings.findChildViewById(rootView, id);
      if (themeBtnAccept == null) {
        break missingId;
      }

      id = R.id.theme_btn_decline;
      FrameLayout themeBtnDecline = ViewBindings.findChildViewById(rootView, id);
      if (themeBtnDecline == null) {
        break missingId;
      }

      id = R.id.theme_btn_message;
      LinearLayout themeBtnMessage = ViewBindings.findChildViewById(rootView, id);
      if (themeBtnMessage == null) {
        break missingId;
      }

      id = R.id.theme_btn_remind;
      LinearLayout themeBtnRemind = ViewBindings.findChildViewById(rootView, id);
      if (themeBtnRemind == null) {
        break missingId;
      }

      id = R.id.theme_caller_name;
      TextView themeCallerName = ViewBindings.findChildViewById(rootView, id);
      if (themeCallerName == null) {
        break missingId;
      }

      id = R.id.theme_caller_subtitle;
      TextView themeCallerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (themeCallerSubtitle == null) {
        break missingId;
      }

      id = R.id.theme_wechat_type_icon;
      ImageView themeWechatTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (themeWechatTypeIcon == null) {
        break missingId;
      }

      // Only reached when all nine views were found; a root that is not a LinearLayout fails here
      // with ClassCastException.
      return new OverlayRingThemeWechatVideoBinding((LinearLayout) rootView, themeAvatar,
          themeAvatarPulseTarget, themeBtnAccept, themeBtnDecline, themeBtnMessage, themeBtnRemind,
          themeCallerName, themeCallerSubtitle, themeWechatTypeIcon);
    }
    // Converts the failing id into its resource name so the exception message reads as a layout id
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
