/*
 * Gives typed access to a RecyclerView, two TextViews, two RadioButtons, their RadioGroup and an
 * ImageButton from R.layout.music_card_view. Unlike the other bindings here, its only inflate
 * requires a parent, inflates the layout into it and binds against that parent, so getRoot returns
 * the caller's container. bind finds each required view by ID beneath the given root and throws on
 * the first one absent.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

public final class MusicCardViewBinding implements ViewBinding {
  /**
   * Holds whatever view bind received, which after inflate is the caller's parent. That is why it
   * is typed View and bind makes no cast.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final RecyclerView musicList;

  @NonNull
  public final TextView noMusicText;

  @NonNull
  public final RadioButton rbLocalRingtone;

  @NonNull
  public final RadioButton rbSystemRingtone;

  @NonNull
  public final ImageButton refreshButton;

  @NonNull
  public final RadioGroup rgRingtoneSource;

  @NonNull
  public final TextView tvMusicCardTitle;

  private MusicCardViewBinding(@NonNull View rootView, @NonNull RecyclerView musicList,
      @NonNull TextView noMusicText, @NonNull RadioButton rbLocalRingtone,
      @NonNull RadioButton rbSystemRingtone, @NonNull ImageButton refreshButton,
      @NonNull RadioGroup rgRingtoneSource, @NonNull TextView tvMusicCardTitle) {
    this.rootView = rootView;
    this.musicList = musicList;
    this.noMusicText = noMusicText;
    this.rbLocalRingtone = rbLocalRingtone;
    this.rbSystemRingtone = rbSystemRingtone;
    this.refreshButton = refreshButton;
    this.rgRingtoneSource = rgRingtoneSource;
    this.tvMusicCardTitle = tvMusicCardTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MusicCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not enforced at run time, so this check turns a null parent into a
    // NullPointerException with message parent before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the new views to parent because the root is non-null. Its
    // return value is not needed, since binding uses parent.
    inflater.inflate(R.layout.music_card_view, parent);
    // The lookups then search everything beneath parent, not only the views just inflated.
    return bind(parent);
  }

  @NonNull
  public static MusicCardViewBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      // If musicList is absent, id still equals R.id.musicList at the break and the exception
      // names it, and no later ID is checked.
      id = R.id.musicList;
      RecyclerView musicList = ViewBindings.findChildViewById(rootView, id);
      if (musicList == null) {
        break missingId;
      }

      id = R.id.noMusicText;
      TextView noMusicText = ViewBindings.findChildViewById(rootView, id);
      if (noMusicText == null) {
        break missingId;
      }

      id = R.id.rbLocalRingtone;
      RadioButton rbLocalRingtone = ViewBindings.findChildViewById(rootView, id);
      if (rbLocalRingtone == null) {
        break missingId;
      }

      id = R.id.rbSystemRingtone;
      RadioButton rbSystemRingtone = ViewBindings.findChildViewById(rootView, id);
      if (rbSystemRingtone == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      ImageButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.rgRingtoneSource;
      RadioGroup rgRingtoneSource = ViewBindings.findChildViewById(rootView, id);
      if (rgRingtoneSource == null) {
        break missingId;
      }

      id = R.id.tvMusicCardTitle;
      TextView tvMusicCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMusicCardTitle == null) {
        break missingId;
      }

      return new MusicCardViewBinding(rootView, musicList, noMusicText, rbLocalRingtone,
          rbSystemRingtone, refreshButton, rgRingtoneSource, tvMusicCardTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
