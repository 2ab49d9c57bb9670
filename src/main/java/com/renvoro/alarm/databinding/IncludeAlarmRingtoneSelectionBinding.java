/*
 * Maps the include_alarm_ringtone_selection layout to typed fields: four option rows, a
 * RelativeLayout wrapper, and three text views. inflate creates the tree and hands its root to
 * bind. bind checks eight ids in a fixed order and throws at the first one that is absent.
 * Otherwise it casts the root to LinearLayout and returns the holder. Every field is final and set
 * once, so a binding reflects the tree as it stood when bind ran.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

public final class IncludeAlarmRingtoneSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout alarmRingtoneOptionDefault;

  @NonNull
  public final LinearLayout alarmRingtoneOptionLocal;

  @NonNull
  public final LinearLayout alarmRingtoneOptionSystem;

  @NonNull
  public final LinearLayout alarmRingtoneOptionTts;

  /**
   * Unlike the four option rows, this view is typed as a RelativeLayout, and bind relies on the
   * view under this id being one.
   */
  @NonNull
  public final RelativeLayout alarmRingtoneOptionTtsWrapper;

  @NonNull
  public final TextView alarmRingtoneTtsHotBadge;

  @NonNull
  public final TextView alarmRingtoneTtsTitle;

  @NonNull
  public final TextView textAlarmRingtoneSummary;

  private IncludeAlarmRingtoneSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout alarmRingtoneOptionDefault,
      @NonNull LinearLayout alarmRingtoneOptionLocal,
      @NonNull LinearLayout alarmRingtoneOptionSystem,
      @NonNull LinearLayout alarmRingtoneOptionTts,
      @NonNull RelativeLayout alarmRingtoneOptionTtsWrapper,
      @NonNull TextView alarmRingtoneTtsHotBadge, @NonNull TextView alarmRingtoneTtsTitle,
      @NonNull TextView textAlarmRingtoneSummary) {
    this.rootView = rootView;
    this.alarmRingtoneOptionDefault = alarmRingtoneOptionDefault;
    this.alarmRingtoneOptionLocal = alarmRingtoneOptionLocal;
    this.alarmRingtoneOptionSystem = alarmRingtoneOptionSystem;
    this.alarmRingtoneOptionTts = alarmRingtoneOptionTts;
    this.alarmRingtoneOptionTtsWrapper = alarmRingtoneOptionTtsWrapper;
    this.alarmRingtoneTtsHotBadge = alarmRingtoneTtsHotBadge;
    this.alarmRingtoneTtsTitle = alarmRingtoneTtsTitle;
    this.textAlarmRingtoneSummary = textAlarmRingtoneSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeAlarmRingtoneSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attachment, so the returned root has no container
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeAlarmRingtoneSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false still lets the inflater build layout params from parent. The view
    // is added only by the branch below.
    View root = inflater.inflate(R.layout.include_alarm_ringtone_selection, parent, false);
    if (attachToParent) {
      // This branch needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeAlarmRingtoneSelectionBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; id then names that view.
    int id;
    missingId: {
      id = R.id.alarm_ringtone_option_default;
      // The lookup result is cast at assignment, so a view of another class under this id throws
      // ClassCastException instead of reaching the missing-view branch.
      LinearLayout alarmRingtoneOptionDefault = ViewBindings.findChildViewById(rootView, id);
      if (alarmRingtoneOptionDefault == null) {
        break missingId;
      }

      id = R.id.alarm_ringtone_option_local;
      LinearLayout alarmRingtoneOptionLocal = ViewBindings.findChildViewById(rootView, id);
      if (alarmRingtoneOptionLocal == null) {
        break missingId;
      }

      id = R.id.alarm_ringtone_option_system;
      LinearLayout alarmRingtoneOptionSystem = ViewBindings.findChildViewById(rootView, id);
      if (alarmRingtoneOptionSystem == null) {
        break missingId;
      }

      id = R.id.alarm_ringtone_option_tts;
      LinearLayout alarmRingtoneOptionTts = ViewBindings.findChildViewById(rootView, id);
      if (alarmRingtoneOptionTts == null) {
        break missingId;
      }

      id = R.id.alarm_ringtone_option_tts_wrapper;
      // The assignment here checks that the view under this id is a RelativeLayout; a LinearLayout
      // under this id would throw ClassCastException.
      RelativeLayout alarmRingtoneOptionTtsWrapper = ViewBindings.findChildViewById(rootView, id);
      if (alarmRingtoneOptionTtsWrapper == null) {
        break missingId;
      }

      id = R.id.alarm_ringtone_tts_hot_badge;
      // Both the badge and the title must exist even though they belong to the TTS option. A
      // layout without the badge fails the whole bind.
      TextView alarmRingtoneTtsHotBadge = ViewBindings.findChildViewById(rootView, id);
      if (alarmRingtoneTtsHotBadge == null) {
        break missingId;
      }

      id = R.id.alarm_ringtone_tts_title;
      TextView alarmRingtoneTtsTitle = ViewBindings.findChildViewById(rootView, id);
      if (alarmRingtoneTtsTitle == null) {
        break missingId;
      }

      id = R.id.textAlarmRingtoneSummary;
      TextView textAlarmRingtoneSummary = ViewBindings.findChildViewById(rootView, id);
      if (textAlarmRingtoneSummary == null) {
        break missingId;
      }

      // The root is cast only after all eight lookups succeed; a root that is not a LinearLayout
      // throws ClassCastException here.
      return new IncludeAlarmRingtoneSelectionBinding((LinearLayout) rootView,
          alarmRingtoneOptionDefault, alarmRingtoneOptionLocal, alarmRingtoneOptionSystem,
          alarmRingtoneOptionTts, alarmRingtoneOptionTtsWrapper, alarmRingtoneTtsHotBadge,
          alarmRingtoneTtsTitle, textAlarmRingtoneSummary);
    }
    // getResourceName returns "package:type/entry", e.g.
    // "com.renvoro.alarm:id/textAlarmRingtoneSummary". An id with no resource name throws
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // If every option row and the wrapper exist but the hot badge does not, that check breaks out
    // first. The message then names alarm_ringtone_tts_hot_badge even if the title and summary are
    // missing too.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
