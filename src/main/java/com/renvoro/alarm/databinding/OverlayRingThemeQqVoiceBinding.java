/*
 * Gives typed access to the views of the layout resource it inflates: an avatar image with its
 * FrameLayout pulse target, FrameLayout accept, decline and message buttons, caller name and
 * subtitle TextViews, and one view whose class comes from the app's own ui.alarm package. Both
 * inflate overloads hand the inflated root to bind, which resolves all eight views before the
 * private constructor runs and throws on the first one absent. It shares IDs with the other
 * overlay theme bindings but has no remind button. Its theme_btn_message is a FrameLayout rather
 * than the LinearLayout used in the phone theme.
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
import com.renvoro.alarm.ui.alarm.QqVoiceWaveformView;

public final class OverlayRingThemeQqVoiceBinding implements ViewBinding {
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

  /**
   * Typed FrameLayout here although the phone theme binds the same ID as a LinearLayout, so a cast
   * written for one theme fails on the other.
   */
  @NonNull
  public final FrameLayout themeBtnMessage;

  @NonNull
  public final TextView themeCallerName;

  @NonNull
  public final TextView themeCallerSubtitle;

  /**
   * findChildViewById returns an unchecked generic type, so the check against this app class
   * happens at the assignment in bind. A view of another class at this ID throws a
   * ClassCastException there.
   */
  @NonNull
  public final QqVoiceWaveformView themeQqWaveform;

  private OverlayRingThemeQqVoiceBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView themeAvatar, @NonNull FrameLayout themeAvatarPulseTarget,
      @NonNull FrameLayout themeBtnAccept, @NonNull FrameLayout themeBtnDecline,
      @NonNull FrameLayout themeBtnMessage, @NonNull TextView themeCallerName,
      @NonNull TextView themeCallerSubtitle, @NonNull QqVoiceWaveformView themeQqWaveform) {
    this.rootView = rootView;
    this.themeAvatar = themeAvatar;
    this.themeAvatarPulseTarget = themeAvatarPulseTarget;
    this.themeBtnAccept = themeBtnAccept;
    this.themeBtnDecline = themeBtnDecline;
    this.themeBtnMessage = themeBtnMessage;
    this.themeCallerName = themeCallerName;
    this.themeCallerSubtitle = themeCallerSubtitle;
    this.themeQqWaveform = themeQqWaveform;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayRingThemeQqVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and a false flag: the root comes back detached and without layout parameters
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayRingThemeQqVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so a parent only contributes layout parameters. The addView below
    // does the attaching and throws a NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.overlay_ring_theme_qq_voice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayRingThemeQqVoiceBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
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
      FrameLayout themeBtnMessage = ViewBindings.findChildViewById(rootView, id);
      if (themeBtnMessage == null) {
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

      // Checked last, so when several views are missing the message names the earliest in this
      // order, not this one.
      id = R.id.theme_qq_waveform;
      QqVoiceWaveformView themeQqWaveform = ViewBindings.findChildViewById(rootView, id);
      if (themeQqWaveform == null) {
        break missingId;
      }

      return new OverlayRingThemeQqVoiceBinding((LinearLayout) rootView, themeAvatar,
          themeAvatarPulseTarget, themeBtnAccept, themeBtnDecline, themeBtnMessage, themeCallerName,
          themeCallerSubtitle, themeQqWaveform);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
