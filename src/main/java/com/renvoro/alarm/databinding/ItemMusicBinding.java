/*
 * Gives typed access to the item_music layout: a ConstraintLayout root with two image buttons, an
 * icon, a duration text and a name shown in the app's AlwaysMarqueeTextView. Inflating goes
 * through bind, which finds all five children by id in field order and builds the instance with
 * them. A root inflated elsewhere can be passed to bind directly.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;
import com.renvoro.alarm.view.AlwaysMarqueeTextView;

public final class ItemMusicBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton ibLikeMusic;

  @NonNull
  public final ImageButton ibPlayMusic;

  @NonNull
  public final ImageView ivMusicIcon;

  @NonNull
  public final TextView tvMusicDuration;

  @NonNull
  public final AlwaysMarqueeTextView tvMusicName;

  private ItemMusicBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton ibLikeMusic, @NonNull ImageButton ibPlayMusic,
      @NonNull ImageView ivMusicIcon, @NonNull TextView tvMusicDuration,
      @NonNull AlwaysMarqueeTextView tvMusicName) {
    this.rootView = rootView;
    this.ibLikeMusic = ibLikeMusic;
    this.ibPlayMusic = ibPlayMusic;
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
  public static ItemMusicBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMusicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater returning this root rather than the parent, so bind sees
    // the right view. Attaching happens in the next step only when asked, and then parent must not
    // be null.
    View root = inflater.inflate(R.layout.item_music, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMusicBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If both ibPlayMusic and tvMusicName were missing, the break after the ibPlayMusic lookup
    // leaves id set to that child, and only its name reaches the error.
    missingId: {
      id = R.id.ibLikeMusic;
      ImageButton ibLikeMusic = ViewBindings.findChildViewById(rootView, id);
      if (ibLikeMusic == null) {
        break missingId;
      }

      id = R.id.ibPlayMusic;
      ImageButton ibPlayMusic = ViewBindings.findChildViewById(rootView, id);
      if (ibPlayMusic == null) {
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
      AlwaysMarqueeTextView tvMusicName = ViewBindings.findChildViewById(rootView, id);
      if (tvMusicName == null) {
        break missingId;
      }

      // The root cast comes last, so a root that is not a ConstraintLayout fails with
      // ClassCastException only after every child was found.
      return new ItemMusicBinding((ConstraintLayout) rootView, ibLikeMusic, ibPlayMusic,
          ivMusicIcon, tvMusicDuration, tvMusicName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
