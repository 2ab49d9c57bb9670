/*
 * Binds the settings screen layout, R.layout.activity_settings, whose root is a ConstraintLayout,
 * to ten typed child views: two switches, a 12/24-hour radio group with its two buttons, a volume
 * seek bar with its label, a background image, a scroll view and a Material save button. inflate
 * produces the tree and bind checks each ID in turn, so a holder exists only when the layout has
 * all ten views. The fields are final and public, so callers wire listeners and read state
 * straight from them after binding.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.alarm.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Switch announceBatterySwitch;

  @NonNull
  public final ImageView backgroundImage;

  @NonNull
  public final RadioButton format12Radio;

  @NonNull
  public final RadioButton format24Radio;

  @NonNull
  public final Switch fullHourZhengSwitch;

  @NonNull
  public final RadioGroup hourFormatGroup;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final ScrollView settingsPageScroll;

  @NonNull
  public final SeekBar volumeSeekBar;

  @NonNull
  public final TextView volumeText;

  /**
   * Reached only from bind once every view is known to exist; the root and ten children are stored
   * as given, with nothing copied or checked again.
   */
  private ActivitySettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Switch announceBatterySwitch, @NonNull ImageView backgroundImage,
      @NonNull RadioButton format12Radio, @NonNull RadioButton format24Radio,
      @NonNull Switch fullHourZhengSwitch, @NonNull RadioGroup hourFormatGroup,
      @NonNull MaterialButton saveButton, @NonNull ScrollView settingsPageScroll,
      @NonNull SeekBar volumeSeekBar, @NonNull TextView volumeText) {
    this.rootView = rootView;
    this.announceBatterySwitch = announceBatterySwitch;
    this.backgroundImage = backgroundImage;
    this.format12Radio = format12Radio;
    this.format24Radio = format24Radio;
    this.fullHourZhengSwitch = fullHourZhengSwitch;
    this.hourFormatGroup = hourFormatGroup;
    this.saveButton = saveButton;
    this.settingsPageScroll = settingsPageScroll;
    this.volumeSeekBar = volumeSeekBar;
    this.volumeText = volumeText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is fixed at false whatever the caller asks; attachToParent is honoured
    // below by addView, after inflation and before bind.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // When attachToParent is true the parent must be non-null, or this line throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to report its resource ID.
    int id;
    // Labeled block: a failed lookup breaks out with id naming that view, and only a full pass
    // reaches the return inside.
    missingId: {
      id = R.id.announceBatterySwitch;
      Switch announceBatterySwitch = ViewBindings.findChildViewById(rootView, id);
      if (announceBatterySwitch == null) {
        break missingId;
      }

      id = R.id.backgroundImage;
      ImageView backgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (backgroundImage == null) {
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

      id = R.id.fullHourZhengSwitch;
      Switch fullHourZhengSwitch = ViewBindings.findChildViewById(rootView, id);
      if (fullHourZhengSwitch == null) {
        break missingId;
      }

      // The group is looked up separately from format12Radio and format24Radio and stored in its
      // own field, so callers can use the group and each button directly.
      id = R.id.hourFormatGroup;
      RadioGroup hourFormatGroup = ViewBindings.findChildViewById(rootView, id);
      if (hourFormatGroup == null) {
        break missingId;
      }

      id = R.id.saveButton;
      // The save button type comes from the Material Components library, so a layout using a plain
      // Button under this ID would not match the field type.
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.settingsPageScroll;
      ScrollView settingsPageScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsPageScroll == null) {
        break missingId;
      }

      id = R.id.volumeSeekBar;
      SeekBar volumeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (volumeSeekBar == null) {
        break missingId;
      }

      id = R.id.volumeText;
      TextView volumeText = ViewBindings.findChildViewById(rootView, id);
      if (volumeText == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails this cast with a ClassCastException rather
      // than the missing-view error below.
      return new ActivitySettingsBinding((ConstraintLayout) rootView, announceBatterySwitch,
          backgroundImage, format12Radio, format24Radio, fullHourZhengSwitch, hourFormatGroup,
          saveButton, settingsPageScroll, volumeSeekBar, volumeText);
    }
    // Looks up the name of whichever ID was being checked when the block broke, e.g. volumeText if
    // all nine earlier views were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
