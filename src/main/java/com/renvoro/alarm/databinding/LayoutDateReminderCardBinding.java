/*
 * Binds the date reminder card layout to typed final fields: a ConstraintLayout root with two
 * buttons, a bottom panel, a RecyclerView list and two text views. Both inflate overloads end in
 * bind, which looks up the six children in a fixed order. It either builds the binding or throws a
 * NullPointerException naming the first id it could not find. The constructor sets the fields once
 * and they never change, so a binding stays tied to the view tree it was built from.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.alarm.R;

public final class LayoutDateReminderCardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnAddDateReminder;

  @NonNull
  public final MaterialButton btnCopyDateReminder;

  @NonNull
  public final LinearLayout btnDateReminderPanelBottom;

  @NonNull
  public final RecyclerView rvDateReminders;

  @NonNull
  public final TextView tvDateReminderSummary;

  @NonNull
  public final TextView tvDateReminderTitle;

  private LayoutDateReminderCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnAddDateReminder, @NonNull MaterialButton btnCopyDateReminder,
      @NonNull LinearLayout btnDateReminderPanelBottom, @NonNull RecyclerView rvDateReminders,
      @NonNull TextView tvDateReminderSummary, @NonNull TextView tvDateReminderTitle) {
    this.rootView = rootView;
    this.btnAddDateReminder = btnAddDateReminder;
    this.btnCopyDateReminder = btnCopyDateReminder;
    this.btnDateReminderPanelBottom = btnDateReminderPanelBottom;
    this.rvDateReminders = rvDateReminders;
    this.tvDateReminderSummary = tvDateReminderSummary;
    this.tvDateReminderTitle = tvDateReminderTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDateReminderCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached: the root has no parent and no parent-derived layout parameters until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDateReminderCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true, so the parent only supplies layout
    // parameters. The explicit addView below does the attaching and needs parent to be non-null.
    View root = inflater.inflate(R.layout.layout_date_reminder_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDateReminderCardBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup, so when a lookup returns null and breaks out of
    // the block, id names exactly that view. For example, a missing rvDateReminders stops the
    // search there, and the two text views are never looked up.
    missingId: {
      id = R.id.btnAddDateReminder;
      // findChildViewById searches the root's descendants but not the root itself, so this view
      // may sit at any depth inside the card. An id placed only on the root counts as missing.
      MaterialButton btnAddDateReminder = ViewBindings.findChildViewById(rootView, id);
      if (btnAddDateReminder == null) {
        break missingId;
      }

      id = R.id.btnCopyDateReminder;
      MaterialButton btnCopyDateReminder = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyDateReminder == null) {
        break missingId;
      }

      id = R.id.btnDateReminderPanelBottom;
      LinearLayout btnDateReminderPanelBottom = ViewBindings.findChildViewById(rootView, id);
      if (btnDateReminderPanelBottom == null) {
        break missingId;
      }

      id = R.id.rvDateReminders;
      RecyclerView rvDateReminders = ViewBindings.findChildViewById(rootView, id);
      if (rvDateReminders == null) {
        break missingId;
      }

      id = R.id.tvDateReminderSummary;
      TextView tvDateReminderSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvDateReminderSummary == null) {
        break missingId;
      }

      id = R.id.tvDateReminderTitle;
      TextView tvDateReminderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDateReminderTitle == null) {
        break missingId;
      }

      // The cast to ConstraintLayout runs only after every child is found. A root of another type
      // then fails with ClassCastException rather than the missing-id message.
      return new LayoutDateReminderCardBinding((ConstraintLayout) rootView, btnAddDateReminder,
          btnCopyDateReminder, btnDateReminderPanelBottom, rvDateReminders, tvDateReminderSummary,
          tvDateReminderTitle);
    }
    // Example message: "Missing required view with ID: com.renvoro.alarm:id/btnAddDateReminder".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
