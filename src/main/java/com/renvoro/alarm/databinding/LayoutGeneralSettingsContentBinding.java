/*
 * Binds the general settings content layout, a LinearLayout root, to typed fields for its radio
 * groups, radio buttons, seek bars, bordered sections and title text views. inflate parses the
 * layout and hands the root to bind. bind looks up all 21 children in the order the fields are
 * declared, and builds the binding only when every one is found. Otherwise it throws a
 * NullPointerException naming the first missing id. Callers read and change the controls through
 * the public final fields; this class sets no values and attaches no listeners of its own.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

public final class LayoutGeneralSettingsContentBinding implements ViewBinding {
  /**
   * Never null after construction. getRoot returns it with its LinearLayout type, so callers need
   * no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout alarmAlgorithmBorderLayout;

  @NonNull
  public final RadioGroup alarmAlgorithmGroup;

  @NonNull
  public final LinearLayout fontSizeBorderLayout;

  @NonNull
  public final SeekBar fontSizeSeekBar;

  @NonNull
  public final RadioGroup fontStyleGroup;

  /**
   * Found by its own id anywhere below the root, not through hourFormatGroup. Moving it to another
   * container in the layout keeps this binding working as long as its id and type stay the same.
   */
  @NonNull
  public final RadioButton format12Radio;

  @NonNull
  public final RadioButton format24Radio;

  @NonNull
  public final LinearLayout hourFormatBorderLayout;

  @NonNull
  public final RadioGroup hourFormatGroup;

  /**
   * Like the other radio buttons, held directly so callers can set or read its checked state
   * without going through alarmAlgorithmGroup.
   */
  @NonNull
  public final RadioButton powerSavingAlarmRadio;

  @NonNull
  public final RadioButton preciseAlarmRadio;

  @NonNull
  public final RadioButton rbFontStyleSimplified;

  @NonNull
  public final RadioButton rbFontStyleTraditional;

  /**
   * This class reads no range or progress from the three tts seek bars, so any mapping from
   * progress to a setting lives with the caller.
   */
  @NonNull
  public final SeekBar ttsIntervalSeekBar;

  @NonNull
  public final SeekBar ttsPitchSeekBar;

  @NonNull
  public final SeekBar ttsRateSeekBar;

  /**
   * The title text views are bound just like the controls. A layout change that drops one makes
   * bind throw, even if no caller uses it.
   */
  @NonNull
  public final TextView tvFontSizeTitle;

  @NonNull
  public final TextView tvFontStyleTitle;

  @NonNull
  public final TextView tvTtsIntervalTitle;

  @NonNull
  public final TextView tvTtsPitchTitle;

  @NonNull
  public final TextView tvTtsRateTitle;

  /**
   * Private, so instances come only from bind after every argument has been checked non-null. The
   * parameter order must match the argument order in bind's constructor call: many parameters
   * share a type, so a swap would still compile and silently mix up fields.
   */
  private LayoutGeneralSettingsContentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout alarmAlgorithmBorderLayout, @NonNull RadioGroup alarmAlgorithmGroup,
      @NonNull LinearLayout fontSizeBorderLayout, @NonNull SeekBar fontSizeSeekBar,
      @NonNull RadioGroup fontStyleGroup, @NonNull RadioButton format12Radio,
      @NonNull RadioButton format24Radio, @NonNull LinearLayout hourFormatBorderLayout,
      @NonNull RadioGroup hourFormatGroup, @NonNull RadioButton powerSavingAlarmRadio,
      @NonNull RadioButton preciseAlarmRadio, @NonNull RadioButton rbFontStyleSimplified,
      @NonNull RadioButton rbFontStyleTraditional, @NonNull SeekBar ttsIntervalSeekBar,
      @NonNull SeekBar ttsPitchSeekBar, @NonNull SeekBar ttsRateSeekBar,
      @NonNull TextView tvFontSizeTitle, @NonNull TextView tvFontStyleTitle,
      @NonNull TextView tvTtsIntervalTitle, @NonNull TextView tvTtsPitchTitle,
      @NonNull TextView tvTtsRateTitle) {
    this.rootView = rootView;
    this.alarmAlgorithmBorderLayout = alarmAlgorithmBorderLayout;
    this.alarmAlgorithmGroup = alarmAlgorithmGroup;
    this.fontSizeBorderLayout = fontSizeBorderLayout;
    this.fontSizeSeekBar = fontSizeSeekBar;
    this.fontStyleGroup = fontStyleGroup;
    this.format12Radio = format12Radio;
    this.format24Radio = format24Radio;
    this.hourFormatBorderLayout = hourFormatBorderLayout;
    this.hourFormatGroup = hourFormatGroup;
    this.powerSavingAlarmRadio = powerSavingAlarmRadio;
    this.preciseAlarmRadio = preciseAlarmRadio;
    this.rbFontStyleSimplified = rbFontStyleSimplified;
    this.rbFontStyleTraditional = rbFontStyleTraditional;
    this.ttsIntervalSeekBar = ttsIntervalSeekBar;
    this.ttsPitchSeekBar = ttsPitchSeekBar;
    this.ttsRateSeekBar = ttsRateSeekBar;
    this.tvFontSizeTitle = tvFontSizeTitle;
    this.tvFontStyleTitle = tvFontStyleTitle;
    this.tvTtsIntervalTitle = tvTtsIntervalTitle;
    this.tvTtsPitchTitle = tvTtsPitchTitle;
    this.tvTtsRateTitle = tvTtsRateTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutGeneralSettingsContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating without a parent: the root gets no parent-derived layout parameters
    // and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutGeneralSettingsContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; the explicit addView below does the
    // attaching. attachToParent true with a null parent throws NullPointerException at that call.
    View root = inflater.inflate(R.layout.layout_general_settings_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutGeneralSettingsContentBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so its last value survives the break and reaches the
    // error path below.
    int id;
    missingId: {
      // Lookups run in declaration order and stop at the first null. For example, if both
      // alarmAlgorithmGroup and fontSizeSeekBar were missing, the error would name
      // alarmAlgorithmGroup, because the search breaks before reaching the later id.
      id = R.id.alarmAlgorithmBorderLayout;
      // findChildViewById walks the root's children and their descendants but never matches the
      // root itself. An id carried only by the LinearLayout root would therefore count as missing.
      LinearLayout alarmAlgorithmBorderLayout = ViewBindings.findChildViewById(rootView, id);
      if (alarmAlgorithmBorderLayout == null) {
        break missingId;
      }

      id = R.id.alarmAlgorithmGroup;
      RadioGroup alarmAlgorithmGroup = ViewBindings.findChildViewById(rootView, id);
      if (alarmAlgorithmGroup == null) {
        break missingId;
      }

      id = R.id.fontSizeBorderLayout;
      LinearLayout fontSizeBorderLayout = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeBorderLayout == null) {
        break missingId;
      }

      id = R.id.fontSizeSeekBar;
      SeekBar fontSizeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeSeekBar == null) {
        break missingId;
      }

      id = R.id.fontStyleGroup;
      RadioGroup fontStyleGroup = ViewBindings.findChildViewById(rootView, id);
      if (fontStyleGroup == null) {
        break missingId;
      }

      id = R.id.format12Radio;
      RadioButton format12Radio = ViewBindings.findChildViewById(rootView, id);
      if (format12Radio == null) {
        break missingId;
      }

      id = R.id.format24Radio;
      RadioButton format24Radio = ViewBindings.findChildViewById(rootView, id);
      if (format24Radio == null) {
        break missingId;
      }

      id = R.id.hourFormatBorderLayout;
      LinearLayout hourFormatBorderLayout = ViewBindings.findChildViewById(rootView, id);
      if (hourFormatBorderLayout == null) {
        break missingId;
      }

      id = R.id.hourFormatGroup;
      RadioGroup hourFormatGroup = ViewBindings.findChildViewById(rootView, id);
      if (hourFormatGroup == null) {
        break missingId;
      }

      id = R.id.powerSavingAlarmRadio;
      RadioButton powerSavingAlarmRadio = ViewBindings.findChildViewById(rootView, id);
      if (powerSavingAlarmRadio == null) {
        break missingId;
      }

      id = R.id.preciseAlarmRadio;
      RadioButton preciseAlarmRadio = ViewBindings.findChildViewById(rootView, id);
      if (preciseAlarmRadio == null) {
        break missingId;
      }

      id = R.id.rbFontStyleSimplified;
      RadioButton rbFontStyleSimplified = ViewBindings.findChildViewById(rootView, id);
      if (rbFontStyleSimplified == null) {
        break missingId;
      }

      id = R.id.rbFontStyleTraditional;
      RadioButton rbFontStyleTraditional = ViewBindings.findChildViewById(rootView, id);
      if (rbFontStyleTraditional == null) {
        break missingId;
      }

      id = R.id.ttsIntervalSeekBar;
      SeekBar ttsIntervalSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (ttsIntervalSeekBar == null) {
        break missingId;
      }

      id = R.id.ttsPitchSeekBar;
      SeekBar ttsPitchSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (ttsPitchSeekBar == null) {
        break missingId;
      }

      id = R.id.ttsRateSeekBar;
      SeekBar ttsRateSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (ttsRateSeekBar == null) {
        break missingId;
      }

      id = R.id.tvFontSizeTitle;
      TextView tvFontSizeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFontSizeTitle == null) {
        break missingId;
      }

      id = R.id.tvFontStyleTitle;
      TextView tvFontStyleTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFontStyleTitle == null) {
        break missingId;
      }

      id = R.id.tvTtsIntervalTitle;
      TextView tvTtsIntervalTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTtsIntervalTitle == null) {
        break missingId;
      }

      id = R.id.tvTtsPitchTitle;
      TextView tvTtsPitchTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTtsPitchTitle == null) {
        break missingId;
      }

      id = R.id.tvTtsRateTitle;
      TextView tvTtsRateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTtsRateTitle == null) {
        break missingId;
      }

      // The LinearLayout cast happens only after all 21 lookups succeed. A root of another type
      // throws ClassCastException instead of the missing-id NullPointerException.
      return new LayoutGeneralSettingsContentBinding((LinearLayout) rootView,
          alarmAlgorithmBorderLayout, alarmAlgorithmGroup, fontSizeBorderLayout, fontSizeSeekBar,
          fontStyleGroup, format12Radio, format24Radio, hourFormatBorderLayout, hourFormatGroup,
          powerSavingAlarmRadio, preciseAlarmRadio, rbFontStyleSimplified, rbFontStyleTraditional,
          ttsIntervalSeekBar, ttsPitchSeekBar, ttsRateSeekBar, tvFontSizeTitle, tvFontStyleTitle,
          tvTtsIntervalTitle, tvTtsPitchTitle, tvTtsRateTitle);
    }
    // Example: an absent ttsRateSeekBar gives "Missing required view with ID:
    // com.renvoro.alarm:id/ttsRateSeekBar".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
