/*
 * Gives typed access to the views of the layout resource it inflates: an avatar image with its
 * FrameLayout pulse target, accept and decline buttons, caller name and subtitle, and three
 * further text lines declared last. Both inflate overloads pass the inflated root to bind, which
 * resolves all nine views in order, throws on the first absent one and only then calls the private
 * constructor. Its IDs overlap those of the other overlay theme bindings, but accept and decline
 * are TextViews here while the other two themes use FrameLayouts. It has no message or remind
 * button.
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

public final class OverlayRingThemeTencentMeetingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView themeAvatar;

  @NonNull
  public final FrameLayout themeAvatarPulseTarget;

  /**
   * A TextView here, whereas the same ID is a FrameLayout in the other two overlay bindings, so
   * code shared across themes must not assume either type.
   */
  @NonNull
  public final TextView themeBtnAccept;

  @NonNull
  public final TextView themeBtnDecline;

  @NonNull
  public final TextView themeCallerName;

  @NonNull
  public final TextView themeCallerSubtitle;

  /**
   * This field and the next two have no counterpart in the other overlay bindings.
   */
  @NonNull
  public final TextView themeTencentInviteLine;

  @NonNull
  public final TextView themeTencentMeetingTime;

  @NonNull
  public final TextView themeTencentParticipants;

  private OverlayRingThemeTencentMeetingBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView themeAvatar, @NonNull FrameLayout themeAvatarPulseTarget,
      @NonNull TextView themeBtnAccept, @NonNull TextView themeBtnDecline,
      @NonNull TextView themeCallerName, @NonNull TextView themeCallerSubtitle,
      @NonNull TextView themeTencentInviteLine, @NonNull TextView themeTencentMeetingTime,
      @NonNull TextView themeTencentParticipants) {
    this.rootView = rootView;
    this.themeAvatar = themeAvatar;
    this.themeAvatarPulseTarget = themeAvatarPulseTarget;
    this.themeBtnAccept = themeBtnAccept;
    this.themeBtnDecline = themeBtnDecline;
    this.themeCallerName = themeCallerName;
    this.themeCallerSubtitle = themeCallerSubtitle;
    this.themeTencentInviteLine = themeTencentInviteLine;
    this.themeTencentMeetingTime = themeTencentMeetingTime;
    this.themeTencentParticipants = themeTencentParticipants;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayRingThemeTencentMeetingBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation with no parent, so getRoot must be added to a view tree by the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayRingThemeTencentMeetingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so a non-null parent only lends layout parameters. Attaching is the
    // explicit addView below, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.overlay_ring_theme_tencent_meeting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayRingThemeTencentMeetingBinding bind(@NonNull View rootView) {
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
      TextView themeBtnAccept = ViewBindings.findChildViewById(rootView, id);
      if (themeBtnAccept == null) {
        break missingId;
      }

      id = R.id.theme_btn_decline;
      TextView themeBtnDecline = ViewBindings.findChildViewById(rootView, id);
      if (themeBtnDecline == null) {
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

      // The three extra text views are looked up after the six shared IDs. A layout missing both a
      // shared view and one of these therefore reports the shared one.
      id = R.id.theme_tencent_invite_line;
      TextView themeTencentInviteLine = ViewBindings.findChildViewById(rootView, id);
      if (themeTencentInviteLine == null) {
        break missingId;
      }

      id = R.id.theme_tencent_meeting_time;
      TextView themeTencentMeetingTime = ViewBindings.findChildViewById(rootView, id);
      if (themeTencentMeetingTime == null) {
        break missingId;
      }

      id = R.id.theme_tencent_participants;
      TextView themeTencentParticipants = ViewBindings.findChildViewById(rootView, id);
      if (themeTencentParticipants == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded. The cast requires the layout's root to be a
      // LinearLayout.
      return new OverlayRingThemeTencentMeetingBinding((LinearLayout) rootView, themeAvatar,
          themeAvatarPulseTarget, themeBtnAccept, themeBtnDecline, themeCallerName,
          themeCallerSubtitle, themeTencentInviteLine, themeTencentMeetingTime,
          themeTencentParticipants);
    }
    // getResourceName turns the ID saved at the break into its full package:type/entry name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
