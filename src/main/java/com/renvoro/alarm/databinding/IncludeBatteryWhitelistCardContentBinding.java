/*
 * Binds the three views of the include_battery_whitelist_card_content layout, a button, a message
 * and a title, under a LinearLayout root. inflate creates the tree and passes it to bind. bind
 * looks the views up in that order and returns a holder of final references, or throws for the
 * first missing id.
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

import com.google.android.material.button.MaterialButton;
import com.renvoro.alarm.R;

public final class IncludeBatteryWhitelistCardContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton batteryWhitelistCardButton;

  @NonNull
  public final TextView batteryWhitelistCardMessage;

  @NonNull
  public final TextView batteryWhitelistCardTitle;

  private IncludeBatteryWhitelistCardContentBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton batteryWhitelistCardButton,
      @NonNull TextView batteryWhitelistCardMessage,
      @NonNull TextView batteryWhitelistCardTitle) {
    this.rootView = rootView;
    this.batteryWhitelistCardButton = batteryWhitelistCardButton;
    this.batteryWhitelistCardMessage = batteryWhitelistCardMessage;
    this.batteryWhitelistCardTitle = batteryWhitelistCardTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeBatteryWhitelistCardContentBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With no parent and no attachment, attaching the returned root is up to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeBatteryWhitelistCardContentBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; attachment happens below when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.include_battery_whitelist_card_content, parent, false);
    if (attachToParent) {
      // This branch requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeBatteryWhitelistCardContentBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; id then names that view.
    int id;
    missingId: {
      id = R.id.batteryWhitelistCardButton;
      // The typed assignment casts the found view, so a non-MaterialButton under this id throws
      // ClassCastException.
      MaterialButton batteryWhitelistCardButton = ViewBindings.findChildViewById(rootView, id);
      if (batteryWhitelistCardButton == null) {
        break missingId;
      }

      id = R.id.batteryWhitelistCardMessage;
      TextView batteryWhitelistCardMessage = ViewBindings.findChildViewById(rootView, id);
      if (batteryWhitelistCardMessage == null) {
        break missingId;
      }

      id = R.id.batteryWhitelistCardTitle;
      TextView batteryWhitelistCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (batteryWhitelistCardTitle == null) {
        break missingId;
      }

      // The root is cast last, so a root that is not a LinearLayout fails only after all three
      // children are found.
      return new IncludeBatteryWhitelistCardContentBinding((LinearLayout) rootView,
          batteryWhitelistCardButton, batteryWhitelistCardMessage, batteryWhitelistCardTitle);
    }
    // For example, "com.renvoro.alarm:id/batteryWhitelistCardTitle" when the title is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // With only the button missing, the first check already fails and the message names
    // batteryWhitelistCardButton. The message and title are then never searched.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
