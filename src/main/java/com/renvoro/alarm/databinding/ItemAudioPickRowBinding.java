/*
 * Binds the item_audio_pick_row layout: a ConstraintLayout root holding an ImageButton, an
 * ImageView, a duration TextView and a name view of type AlwaysMarqueeTextView. inflate with a
 * parent passes it for layout params but attaches only through an explicit addView, so the root
 * stays the row itself. bind casts the root, then looks up the four children in order and throws
 * NullPointerException naming the first missing ID.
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

public final class ItemAudioPickRowBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * An alias of the root, the same ConstraintLayout that getRoot returns.
   */
  @NonNull
  public final ConstraintLayout audioPickRowRoot;

  @NonNull
  public final ImageButton btnAudioPlay;

  @NonNull
  public final ImageView ivAudioIcon;

  @NonNull
  public final TextView tvAudioDuration;

  @NonNull
  public final AlwaysMarqueeTextView tvAudioName;

  private ItemAudioPickRowBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout audioPickRowRoot, @NonNull ImageButton btnAudioPlay,
      @NonNull ImageView ivAudioIcon, @NonNull TextView tvAudioDuration,
      @NonNull AlwaysMarqueeTextView tvAudioName) {
    this.rootView = rootView;
    this.audioPickRowRoot = audioPickRowRoot;
    this.btnAudioPlay = btnAudioPlay;
    this.ivAudioIcon = ivAudioIcon;
    this.tvAudioDuration = tvAudioDuration;
    this.tvAudioName = tvAudioName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAudioPickRowBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes produce no layout params, so the row's size
    // comes from whatever container it is later added to.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAudioPickRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_audio_pick_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAudioPickRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Taken first, before any lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException before any child is checked.
      ConstraintLayout audioPickRowRoot = (ConstraintLayout) rootView;

      id = R.id.btnAudioPlay;
      ImageButton btnAudioPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioPlay == null) {
        break missingId;
      }

      id = R.id.ivAudioIcon;
      ImageView ivAudioIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAudioIcon == null) {
        break missingId;
      }

      id = R.id.tvAudioDuration;
      TextView tvAudioDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioDuration == null) {
        break missingId;
      }

      id = R.id.tvAudioName;
      // The generic lookup takes its type from this declaration, so a view with this ID but
      // another class throws ClassCastException here instead of producing the missing-view
      // message.
      AlwaysMarqueeTextView tvAudioName = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioName == null) {
        break missingId;
      }

      return new ItemAudioPickRowBinding((ConstraintLayout) rootView, audioPickRowRoot,
          btnAudioPlay, ivAudioIcon, tvAudioDuration, tvAudioName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
