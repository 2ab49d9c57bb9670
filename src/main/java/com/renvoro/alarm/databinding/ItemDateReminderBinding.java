/*
 * Gives typed access to the views of the item_date_reminder layout: two image buttons, an action
 * row and four text views. Either inflate overload creates the layout and passes its root to bind,
 * which looks up each required child by id and hands them all to the private constructor. bind
 * also works on a root inflated elsewhere. All fields are final, so an instance keeps the same
 * view references for its whole life.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

public final class ItemDateReminderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnDeleteReminder;

  @NonNull
  public final ImageButton btnEditReminder;

  @NonNull
  public final LinearLayout dateReminderActions;

  /**
   * bind does not find this by id; it stores the root view itself here, so this is the same object
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout dateReminderItemRoot;

  @NonNull
  public final TextView tvReminderCountdown;

  @NonNull
  public final TextView tvReminderDate;

  @NonNull
  public final TextView tvReminderNote;

  @NonNull
  public final TextView tvReminderRepeat;

  private ItemDateReminderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnDeleteReminder, @NonNull ImageButton btnEditReminder,
      @NonNull LinearLayout dateReminderActions, @NonNull LinearLayout dateReminderItemRoot,
      @NonNull TextView tvReminderCountdown, @NonNull TextView tvReminderDate,
      @NonNull TextView tvReminderNote, @NonNull TextView tvReminderRepeat) {
    this.rootView = rootView;
    this.btnDeleteReminder = btnDeleteReminder;
    this.btnEditReminder = btnEditReminder;
    this.dateReminderActions = dateReminderActions;
    this.dateReminderItemRoot = dateReminderItemRoot;
    this.tvReminderCountdown = tvReminderCountdown;
    this.tvReminderDate = tvReminderDate;
    this.tvReminderNote = tvReminderNote;
    this.tvReminderRepeat = tvReminderRepeat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDateReminderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater builds no container layout params for the root, so whatever
    // container later adds it must supply them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDateReminderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // This always inflates with attachToRoot false so the inflater returns the layout's own root,
    // not the parent. The parent only lends layout params, and the attach is done just below.
    View root = inflater.inflate(R.layout.item_date_reminder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDateReminderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before its lookup, so a break leaves id holding the first missing child.
    // If btnEditReminder and tvReminderNote were both absent, the error names btnEditReminder.
    missingId: {
      id = R.id.btnDeleteReminder;
      ImageButton btnDeleteReminder = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteReminder == null) {
        break missingId;
      }

      id = R.id.btnEditReminder;
      ImageButton btnEditReminder = ViewBindings.findChildViewById(rootView, id);
      if (btnEditReminder == null) {
        break missingId;
      }

      id = R.id.dateReminderActions;
      LinearLayout dateReminderActions = ViewBindings.findChildViewById(rootView, id);
      if (dateReminderActions == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails here with ClassCastException rather than with the
      // missing-view error.
      LinearLayout dateReminderItemRoot = (LinearLayout) rootView;

      id = R.id.tvReminderCountdown;
      TextView tvReminderCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvReminderCountdown == null) {
        break missingId;
      }

      id = R.id.tvReminderDate;
      TextView tvReminderDate = ViewBindings.findChildViewById(rootView, id);
      if (tvReminderDate == null) {
        break missingId;
      }

      id = R.id.tvReminderNote;
      TextView tvReminderNote = ViewBindings.findChildViewById(rootView, id);
      if (tvReminderNote == null) {
        break missingId;
      }

      id = R.id.tvReminderRepeat;
      TextView tvReminderRepeat = ViewBindings.findChildViewById(rootView, id);
      if (tvReminderRepeat == null) {
        break missingId;
      }

      return new ItemDateReminderBinding((LinearLayout) rootView, btnDeleteReminder, btnEditReminder,
          dateReminderActions, dateReminderItemRoot, tvReminderCountdown, tvReminderDate,
          tvReminderNote, tvReminderRepeat);
    }
    // This is reached only by a break. getResourceName returns the package:type/entry form, so a
    // missing tvReminderDate gives a message ending in id/tvReminderDate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
