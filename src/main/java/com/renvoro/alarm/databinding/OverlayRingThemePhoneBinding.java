/*
 * Gives typed access to the views of R.layout.overlay_ring_theme_phone: an avatar image and its
 * FrameLayout pulse target, accept and decline FrameLayouts, message and remind LinearLayouts, and
 * caller name and subtitle TextViews. The inflate overloads build the layout and pass its root to
 * bind, which finds each view by ID, throws on the first absent one and only then calls the
 * private constructor. The IDs match those used by the other overlay theme bindings, but the same
 * ID can hold a different view type per theme. Code shared across themes should therefore handle
 * these fields through a common supertype such as View.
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

public final class OverlayRingThemePhoneBinding implements ViewBinding {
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

  /**
   * Among the three overlay theme bindings, only this one has a theme_btn_remind field.
   */
  @NonNull
  public final LinearLayout themeBtnRemind;

  @NonNull
  public final TextView themeCallerName;

  @NonNull
  public final TextView themeCallerSubtitle;

  private OverlayRingThemePhoneBinding(@NonNull LinearLayout rootView, @NonNull ImageView themeAvatar,
      @NonNull FrameLayout themeAvatarPulseTarget, @NonNull FrameLayout themeBtnAccept,
      @NonNull FrameLayout themeBtnDecline, @NonNull LinearLayout themeBtnMessage,
      @NonNull LinearLayout themeBtnRemind, @NonNull TextView themeCallerName,
      @NonNull TextView themeCallerSubtitle) {
    this.rootView = rootView;
    this.themeAvatar = themeAvatar;
    this.themeAvatarPulseTarget = themeAvatarPulseTarget;
    this.themeBtnAccept = themeBtnAccept;
    this.themeBtnDecline = themeBtnDecline;
    this.themeBtnMessage = themeBtnMessage;
    this.themeBtnRemind = themeBtnRemind;
    this.themeCallerName = themeCallerName;
    this.themeCallerSubtitle = themeCallerSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayRingThemePhoneBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and a false flag give a detached root with no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayRingThemePhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached lets a non-null parent supply layout parameters while attaching stays a
    // separate addView step. That step throws if the flag is true and parent is null.
    View root = inflater.inflate(R.layout.overlay_ring_theme_phone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayRingThemePhoneBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      // Each ID is set before its lookup, so a break leaves the missing one in id. If
      // theme_btn_message is absent, the four earlier views are found, id stays
      // R.id.theme_btn_message and the last three are never sought.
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

      // The cast ties this binding to a layout whose root is a LinearLayout.
      return new OverlayRingThemePhoneBinding((LinearLayout) rootView, themeAvatar,
          themeAvatarPulseTarget, themeBtnAccept, themeBtnDecline, themeBtnMessage, themeBtnRemind,
          themeCallerName, themeCallerSubtitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
