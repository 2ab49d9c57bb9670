/*
 * Holds typed references to the alarm preview screen's views, built from the
 * activity_alarm_preview layout. The inflate overloads build the view tree and pass its root to
 * bind. bind looks up each required child by id in field order and calls the private constructor
 * only after every lookup has succeeded, so a returned instance has no null field. The binding
 * keeps no state beyond these references, and the view tree belongs to whoever inflated or
 * attached it.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.alarm.R;
import com.renvoro.alarm.ui.widget.AspectRatioImageView;

public final class ActivityAlarmPreviewBinding implements ViewBinding {
  /**
   * This is the same object bind received, cast to FrameLayout there, and getRoot hands it out.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView alarmGifImageView;

  @NonNull
  public final TextView alarmNoteLabelTextView;

  @NonNull
  public final LinearLayout alarmNoteLayout;

  @NonNull
  public final TextView alarmNoteTextView;

  /**
   * bind does not look this up by id; it stores the root view itself here, so this field and
   * getRoot() refer to one object.
   */
  @NonNull
  public final FrameLayout alarmRingContentRoot;

  @NonNull
  public final TextView birthdayCountdownTextView;

  @NonNull
  public final TextView btnPermissionSettings;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final ScrollView contentScrollView;

  @NonNull
  public final TextView dateTextView;

  @NonNull
  public final TextView defaultFeatureTextView;

  @NonNull
  public final RelativeLayout defaultRingRoot;

  @NonNull
  public final MaterialButton dismissButton;

  @NonNull
  public final TextView ganzhiDateTextView;

  @NonNull
  public final TextView holidayCountdownTextView;

  @NonNull
  public final ImageView immersiveBgImageView;

  /**
   * Typed as plain View, so bind accepts a view of any class under this id.
   */
  @NonNull
  public final View immersiveBgScrim;

  @NonNull
  public final TextView lunarDateTextView;

  /**
   * Typed with the app's AspectRatioImageView, so the view found under this id must be that class
   * or a subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final AspectRatioImageView ringImageView;

  @NonNull
  public final FrameLayout ringThemeOverlay;

  @NonNull
  public final MaterialButton snoozeButton;

  @NonNull
  public final TextView timeTextView;

  /**
   * Only bind calls this, after all lookups have passed, and each argument is stored unchanged in
   * the field of the same name.
   */
  private ActivityAlarmPreviewBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView alarmGifImageView, @NonNull TextView alarmNoteLabelTextView,
      @NonNull LinearLayout alarmNoteLayout, @NonNull TextView alarmNoteTextView,
      @NonNull FrameLayout alarmRingContentRoot, @NonNull TextView birthdayCountdownTextView,
      @NonNull TextView btnPermissionSettings, @NonNull LinearLayout buttonLayout,
      @NonNull ScrollView contentScrollView, @NonNull TextView dateTextView,
      @NonNull TextView defaultFeatureTextView, @NonNull RelativeLayout defaultRingRoot,
      @NonNull MaterialButton dismissButton, @NonNull TextView ganzhiDateTextView,
      @NonNull TextView holidayCountdownTextView, @NonNull ImageView immersiveBgImageView,
      @NonNull View immersiveBgScrim, @NonNull TextView lunarDateTextView,
      @NonNull AspectRatioImageView ringImageView, @NonNull FrameLayout ringThemeOverlay,
      @NonNull MaterialButton snoozeButton, @NonNull TextView timeTextView) {
    this.rootView = rootView;
    this.alarmGifImageView = alarmGifImageView;
    this.alarmNoteLabelTextView = alarmNoteLabelTextView;
    this.alarmNoteLayout = alarmNoteLayout;
    this.alarmNoteTextView = alarmNoteTextView;
    this.alarmRingContentRoot = alarmRingContentRoot;
    this.birthdayCountdownTextView = birthdayCountdownTextView;
    this.btnPermissionSettings = btnPermissionSettings;
    this.buttonLayout = buttonLayout;
    this.contentScrollView = contentScrollView;
    this.dateTextView = dateTextView;
    this.defaultFeatureTextView = defaultFeatureTextView;
    this.defaultRingRoot = defaultRingRoot;
    this.dismissButton = dismissButton;
    this.ganzhiDateTextView = ganzhiDateTextView;
    this.holidayCountdownTextView = holidayCountdownTextView;
    this.immersiveBgImageView = immersiveBgImageView;
    this.immersiveBgScrim = immersiveBgScrim;
    this.lunarDateTextView = lunarDateTextView;
    this.ringImageView = ringImageView;
    this.ringThemeOverlay = ringThemeOverlay;
    this.snoozeButton = snoozeButton;
    this.timeTextView = timeTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAlarmPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is attached
    // nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAlarmPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching, because LayoutInflater returns the parent rather than the
    // layout root when it attaches, and bind needs the layout root. The parent is still passed so
    // the root's layout params are computed for it.
    View root = inflater.inflate(R.layout.activity_alarm_preview, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAlarmPreviewBinding bind(@NonNull View rootView) {
    // Set before every lookup, so when the block is left early it holds the first id that was not
    // found.
    int id;
    // Each failed lookup breaks out of this labelled block to the error path below, and reaching
    // the return means every lookup succeeded.
    missingId: {
      id = R.id.alarmGifImageView;
      // The search covers the root's descendants, and a match must also be an ImageView, or the
      // assignment throws ClassCastException.
      ImageView alarmGifImageView = ViewBindings.findChildViewById(rootView, id);
      if (alarmGifImageView == null) {
        break missingId;
      }

      id = R.id.alarmNoteLabelTextView;
      TextView alarmNoteLabelTextView = ViewBindings.findChildViewById(rootView, id);
      if (alarmNoteLabelTextView == null) {
        break missingId;
      }

      id = R.id.alarmNoteLayout;
      LinearLayout alarmNoteLayout = ViewBindings.findChildViewById(rootView, id);
      if (alarmNoteLayout == null) {
        break missingId;
      }

      id = R.id.alarmNoteTextView;
      TextView alarmNoteTextView = ViewBindings.findChildViewById(rootView, id);
      if (alarmNoteTextView == null) {
        break missingId;
      }

      // The root itself fills this slot with no lookup or null check. The cast throws
      // ClassCastException when the layout root is not a FrameLayout, and it does so before the
      // remaining ids are checked.
      FrameLayout alarmRingContentRoot = (FrameLayout) rootView;

      id = R.id.birthdayCountdownTextView;
      TextView birthdayCountdownTextView = ViewBindings.findChildViewById(rootView, id);
      if (birthdayCountdownTextView == null) {
        break missingId;
      }

      id = R.id.btnPermissionSettings;
      TextView btnPermissionSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnPermissionSettings == null) {
        break missingId;
      }

      id = R.id.buttonLayout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.contentScrollView;
      ScrollView contentScrollView = ViewBindings.findChildViewById(rootView, id);
      if (contentScrollView == null) {
        break missingId;
      }

      id = R.id.dateTextView;
      TextView dateTextView = ViewBindings.findChildViewById(rootView, id);
      if (dateTextView == null) {
        break missingId;
      }

      id = R.id.defaultFeatureTextView;
      TextView defaultFeatureTextView = ViewBindings.findChildViewById(rootView, id);
      if (defaultFeatureTextView == null) {
        break missingId;
      }

      id = R.id.default_ring_root;
      RelativeLayout defaultRingRoot = ViewBindings.findChildViewById(rootView, id);
      if (defaultRingRoot == null) {
        break missingId;
      }

      id = R.id.dismissButton;
      MaterialButton dismissButton = ViewBindings.findChildViewById(rootView, id);
      if (dismissButton == null) {
        break missingId;
      }

      id = R.id.ganzhiDateTextView;
      TextView ganzhiDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (ganzhiDateTextView == null) {
        break missingId;
      }

      id = R.id.holidayCountdownTextView;
      TextView holidayCountdownTextView = ViewBindings.findChildViewById(rootView, id);
      if (holidayCountdownTextView == null) {
        break missingId;
      }

      id = R.id.immersiveBgImageView;
      ImageView immersiveBgImageView = ViewBindings.findChildViewById(rootView, id);
      if (immersiveBgImageView == null) {
        break missingId;
      }

      id = R.id.immersiveBgScrim;
      View immersiveBgScrim = ViewBindings.findChildViewById(rootView, id);
      if (immersiveBgScrim == null) {
        break missingId;
      }

      id = R.id.lunarDateTextView;
      TextView lunarDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (lunarDateTextView == null) {
        break missingId;
      }

      id = R.id.ringImageView;
      AspectRatioImageView ringImageView = ViewBindings.findChildViewById(rootView, id);
      if (ringImageView == null) {
        break missingId;
      }

      id = R.id.ring_theme_overlay;
      FrameLayout ringThemeOverlay = ViewBindings.findChildViewById(rootView, id);
      if (ringThemeOverlay == null) {
        break missingId;
      }

      id = R.id.snoozeButton;
      MaterialButton snoozeButton = ViewBindings.findChildViewById(rootView, id);
      if (snoozeButton == null) {
        break missingId;
      }

      id = R.id.timeTextView;
      TextView timeTextView = ViewBindings.findChildViewById(rootView, id);
      if (timeTextView == null) {
        break missingId;
      }

      // The root is cast here a second time, and by this point it is already known to be a
      // FrameLayout.
      return new ActivityAlarmPreviewBinding((FrameLayout) rootView, alarmGifImageView,
          alarmNoteLabelTextView, alarmNoteLayout, alarmNoteTextView, alarmRingContentRoot,
          birthdayCountdownTextView, btnPermissionSettings, buttonLayout, contentScrollView,
          dateTextView, defaultFeatureTextView, defaultRingRoot, dismissButton, ganzhiDateTextView,
          holidayCountdownTextView, immersiveBgImageView, immersiveBgScrim, lunarDateTextView,
          ringImageView, ringThemeOverlay, snoozeButton, timeTextView);
    }
    // Turns the numeric id into its full resource name so the message says which view the tree
    // lacks. For example, if all earlier lookups pass and dismissButton is absent, id is still
    // R.id.dismissButton and that name appears in the text.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so a caller catching that type also catches a layout without
    // a required view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
