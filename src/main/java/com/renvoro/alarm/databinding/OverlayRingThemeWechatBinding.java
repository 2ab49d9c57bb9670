/*
 * Holds direct references to the views of the overlay_ring_theme_wechat layout, so callers can
 * reach the avatar, the accept, decline, message and remind buttons and the caller texts without
 * repeated id lookups. Both inflate overloads end in bind, which looks up all ten child views once
 * and only then calls the private constructor. A returned instance therefore has every field
 * filled. A layout that lacks any of these views fails inside bind with an exception naming the
 * first absent id, instead of leaving a null field for later code to hit.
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

public final class OverlayRingThemeWechatBinding implements ViewBinding {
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
  public final TextView themeSlideHint;

  @NonNull
  public final ImageView themeWechatTypeIcon;

  private OverlayRingThemeWechatBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView themeAvatar, @NonNull FrameLayout themeAvatarPulseTarget,
      @NonNull FrameLayout themeBtnAccept, @NonNull FrameLayout themeBtnDecline,
      @NonNull LinearLayout themeBtnMessage, @NonNull LinearLayout themeBtnRemind,
      @NonNull TextView themeCallerName, @NonNull TextView themeCallerSubtitle,
      @NonNull TextView themeSlideHint, @NonNull ImageView themeWechatTypeIcon) {
    this.rootView = rootView;
    this.themeAvatar = themeAvatar;
    this.themeAvatarPulseTarget = themeAvatarPulseTarget;
    this.themeBtnAccept = themeBtnAccept;
    this.themeBtnDecline = themeBtnDecline;
    this.themeBtnMessage = themeBtnMessage;
    this.themeBtnRemind = themeBtnRemind;
    this.themeCallerName = themeCallerName;
    this.themeCallerSubtitle = themeCallerSubtitle;
    this.themeSlideHint = themeSlideHint;
    this.themeWechatTypeIcon = themeWechatTypeIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayRingThemeWechatBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets default layout parameters instead of ones built
    // for a container, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayRingThemeWechatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout parameters suit that container, but attaching is
    // held back so that the returned root is the layout itself rather than the parent. When
    // attachToParent is true, parent must be non-null because addView is then called on it.
    View root = inflater.inflate(R.layout.overlay_ring_theme_wechat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayRingThemeWechatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id in id before searching, so a break out of this block leaves id
    // naming the view that was not found. The checks run in a fixed order and the first missing
    // view wins: with both theme_avatar and theme_slide_hint absent, the error names theme_avatar.
    missingId: {
      id = R.id.theme_avatar;
      // findChildViewById searches the views below rootView and yields null when none carries this
      // id, including when rootView has no children to search.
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

      id = R.id.theme_slide_hint;
      TextView themeSlideHint = ViewBindings.findChildViewById(rootView, id);
      if (themeSlideHint == null) {
        break missingId;
      }

      id = R.id.theme_wechat_type_icon;
      ImageView themeWechatTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (themeWechatTypeIcon == null) {
        break missingId;
      }

      // Reached only after all ten lookups succeeded; the cast throws ClassCastException if the
      // bound root is not a LinearLayout.
      return new OverlayRingThemeWechatBinding((LinearLayout) rootView, themeAvatar,
          themeAvatarPulseTarget, themeBtnAccept, themeBtnDecline, themeBtnMessage, themeBtnRemind,
          themeCallerName, themeCallerSubtitle, themeSlideHint, themeWechatTypeIcon);
    }
    // getResourceName turns the numeric id into its readable package:type/entry form for the
    // message; it throws on its own if the id has no name in these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
