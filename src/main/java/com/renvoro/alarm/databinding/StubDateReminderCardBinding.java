/*
 * Binds stub_date_reminder_card, whose root view is itself the DateReminderView, so no child
 * lookup is needed and bind only checks and casts the view it is given.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.renvoro.alarm.R;
import com.renvoro.alarm.view.DateReminderView;

public final class StubDateReminderCardBinding implements ViewBinding {
  @NonNull
  private final DateReminderView rootView;

  @NonNull
  public final DateReminderView dateReminderCard;

  private StubDateReminderCardBinding(@NonNull DateReminderView rootView,
      @NonNull DateReminderView dateReminderCard) {
    // Both fields point to the same view object, as bind passes the root twice.
    this.rootView = rootView;
    this.dateReminderCard = dateReminderCard;
  }

  @Override
  @NonNull
  public DateReminderView getRoot() {
    return rootView;
  }

  @NonNull
  public static StubDateReminderCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with default layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StubDateReminderCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView below, so a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.stub_date_reminder_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StubDateReminderCardBinding bind(@NonNull View rootView) {
    // With no child lookups to fail, this explicit check is what reports a null root, with a
    // message naming the parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The layout's root view is the DateReminderView itself.
    DateReminderView dateReminderCard = (DateReminderView) rootView;

    // The cast throws ClassCastException if the layout's root is not a DateReminderView.
    return new StubDateReminderCardBinding((DateReminderView) rootView, dateReminderCard);
  }
}
