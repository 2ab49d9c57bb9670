/*
 * Gives typed access to the item_local_ringtone layout, whose ConstraintLayout root holds two
 * image views, a duration text view and a name view of the app's AlwaysMarqueeTextView type. The
 * inflate overloads build the layout and pass its root to bind, which resolves the four children
 * by id for the private constructor.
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
import com.renvoro.alarm.view.AlwaysMarqueeTextView;

public final class ItemLocalRingtoneBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivCheckMark;

  @NonNull
  public final ImageView ivMusicIcon;

  @NonNull
  public final TextView tvMusicDuration;

  @NonNull
  public final AlwaysMarqueeTextView tvMusicName;

  private ItemLocalRingtoneBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivCheckMark, @NonNull ImageView ivMusicIcon,
      @NonNull TextView tvMusicDuration, @NonNull AlwaysMarqueeTextView tvMusicName) {
    this.rootView = rootView;
    this.ivCheckMark = ivCheckMark;
    this.ivMusicIcon = ivMusicIcon;
    this.tvMusicDuration = tvMusicDuration;
    this.tvMusicName = tvMusicName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLocalRingtoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLocalRingtoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params. attachToRoot stays false so bind
    // receives this layout's root; a true attachToParent then adds it, which fails on a null
    // parent.
    View root = inflater.inflate(R.layout.item_local_ringtone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLocalRingtoneBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Checks stop at the first absent child. id is set before each lookup, so it still names that
    // child after the break.
    missingId: {
      id = R.id.ivCheckMark;
      ImageView ivCheckMark = ViewBindings.findChildViewById(rootView, id);
      if (ivCheckMark == null) {
        break missingId;
      }

      id = R.id.ivMusicIcon;
      ImageView ivMusicIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMusicIcon == null) {
        break missingId;
      }

      id = R.id.tvMusicDuration;
      TextView tvMusicDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvMusicDuration == null) {
        break missingId;
      }

      id = R.id.tvMusicName;
      // The lookup result is cast to AlwaysMarqueeTextView on assignment, so a view of another
      // class at this id throws ClassCastException instead of the missing-view error.
      AlwaysMarqueeTextView tvMusicName = ViewBindings.findChildViewById(rootView, id);
      if (tvMusicName == null) {
        break missingId;
      }

      return new ItemLocalRingtoneBinding((ConstraintLayout) rootView, ivCheckMark, ivMusicIcon,
          tvMusicDuration, tvMusicName);
    }
    // This resolves the failing id to its full resource name for the exception text, for example
    // one ending in id/tvMusicName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
