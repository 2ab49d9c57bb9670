/*
 * Builds the item_system_ringtone layout and holds its views: inflate creates the view tree
 * without attaching it, adds it to the parent only when asked, and then passes it to bind. bind
 * looks up each required child by id in a fixed order and stops at the first one it cannot find.
 * It reports that view by its resource name in a NullPointerException, so a binding is only
 * returned when all children exist.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

@SuppressWarnings("all")
public final class ItemSystemRingtoneBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivCheckMark;

  @NonNull
  public final ImageView ivRingtoneIcon;

  @NonNull
  public final TextView tvPlayingTime;

  @NonNull
  public final TextView tvRingtoneName;

  /**
   * Private, so instances come only from bind, where every view has already been checked for null.
   */
  private ItemSystemRingtoneBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivCheckMark,
      @NonNull ImageView ivRingtoneIcon, @NonNull TextView tvPlayingTime,
      @NonNull TextView tvRingtoneName) {
    this.rootView = rootView;
    this.ivCheckMark = ivCheckMark;
    this.ivRingtoneIcon = ivRingtoneIcon;
    this.tvPlayingTime = tvPlayingTime;
    this.tvRingtoneName = tvRingtoneName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSystemRingtoneBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no parent to resolve the layout's root layout parameters
    // against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSystemRingtoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so that its layout parameters are applied, but attachment is left to
    // addView below. A true attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.item_system_ringtone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSystemRingtoneBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.ivCheckMark;
      ImageView ivCheckMark = ViewBindings.findChildViewById(rootView, id);
      if (ivCheckMark == null) {
        break missingId;
      }

      id = R.id.ivRingtoneIcon;
      ImageView ivRingtoneIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivRingtoneIcon == null) {
        break missingId;
      }

      id = R.id.tvPlayingTime;
      TextView tvPlayingTime = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayingTime == null) {
        break missingId;
      }

      id = R.id.tvRingtoneName;
      TextView tvRingtoneName = ViewBindings.findChildViewById(rootView, id);
      if (tvRingtoneName == null) {
        break missingId;
      }

      // The root is cast, so bind throws ClassCastException if given a view that is not a
      // ConstraintLayout.
      return new ItemSystemRingtoneBinding((ConstraintLayout) rootView, ivCheckMark, ivRingtoneIcon,
          tvPlayingTime, tvRingtoneName);
    }
    // Turns the integer id left by the break into a readable resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
