/*
 * Builds the item_work_schedule_time_row layout and holds its views: inflate creates the tree
 * unattached, optionally adds it to the parent, and hands it to bind. bind searches the root's
 * children for the icon, label and value views in that order. The row field is not searched for;
 * it is the root LinearLayout itself, so getRoot and that field return the same object. A missing
 * child ends the search and raises a NullPointerException carrying that view's resource name.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

@SuppressWarnings("all")
public final class ItemWorkScheduleTimeRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivWorkScheduleRowIcon;

  @NonNull
  public final TextView tvWorkScheduleRowLabel;

  @NonNull
  public final TextView tvWorkScheduleRowValue;

  /**
   * Same object as rootView; it is set from the cast root in bind rather than found by id.
   */
  @NonNull
  public final LinearLayout workScheduleTimeRow;

  private ItemWorkScheduleTimeRowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivWorkScheduleRowIcon, @NonNull TextView tvWorkScheduleRowLabel,
      @NonNull TextView tvWorkScheduleRowValue, @NonNull LinearLayout workScheduleTimeRow) {
    this.rootView = rootView;
    this.ivWorkScheduleRowIcon = ivWorkScheduleRowIcon;
    this.tvWorkScheduleRowLabel = tvWorkScheduleRowLabel;
    this.tvWorkScheduleRowValue = tvWorkScheduleRowValue;
    this.workScheduleTimeRow = workScheduleTimeRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWorkScheduleTimeRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout parameters are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWorkScheduleTimeRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by addView below instead of by the inflater, so a true attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_work_schedule_time_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWorkScheduleTimeRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.ivWorkScheduleRowIcon;
      ImageView ivWorkScheduleRowIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivWorkScheduleRowIcon == null) {
        break missingId;
      }

      id = R.id.tvWorkScheduleRowLabel;
      TextView tvWorkScheduleRowLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvWorkScheduleRowLabel == null) {
        break missingId;
      }

      id = R.id.tvWorkScheduleRowValue;
      TextView tvWorkScheduleRowValue = ViewBindings.findChildViewById(rootView, id);
      if (tvWorkScheduleRowValue == null) {
        break missingId;
      }

      // The row is the root view itself, so it is cast rather than looked up among the children. A
      // root that is not a LinearLayout makes this throw ClassCastException.
      LinearLayout workScheduleTimeRow = (LinearLayout) rootView;

      return new ItemWorkScheduleTimeRowBinding((LinearLayout) rootView, ivWorkScheduleRowIcon,
          tvWorkScheduleRowLabel, tvWorkScheduleRowValue, workScheduleTimeRow);
    }
    // Converts the id of the first missing view into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
