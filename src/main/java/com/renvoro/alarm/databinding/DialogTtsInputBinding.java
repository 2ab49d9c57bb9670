/*
 * Holds typed references to the views of the tts input dialog: one TextInputEditText, a counter
 * TextView and three buttons, under a LinearLayout root. Every inflate call runs through bind,
 * which checks the five ids in field order and either returns a complete binding or throws for the
 * first id it cannot find. The fields are public and final, so callers can wire listeners onto
 * them directly but cannot swap a view.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.renvoro.alarm.R;

@SuppressWarnings("ALL")
public final class DialogTtsInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button ttsInputCancel;

  @NonNull
  public final Button ttsInputConfirm;

  @NonNull
  public final TextView ttsInputCounter;

  /**
   * Typed as TextInputEditText, so a layout with a plain EditText at this id would fail with a
   * ClassCastException inside bind.
   */
  @NonNull
  public final TextInputEditText ttsInputEditText;

  @NonNull
  public final Button ttsInputPreview;

  private DialogTtsInputBinding(@NonNull LinearLayout rootView, @NonNull Button ttsInputCancel,
      @NonNull Button ttsInputConfirm, @NonNull TextView ttsInputCounter,
      @NonNull TextInputEditText ttsInputEditText, @NonNull Button ttsInputPreview) {
    this.rootView = rootView;
    this.ttsInputCancel = ttsInputCancel;
    this.ttsInputConfirm = ttsInputConfirm;
    this.ttsInputCounter = ttsInputCounter;
    this.ttsInputEditText = ttsInputEditText;
    this.ttsInputPreview = ttsInputPreview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTtsInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTtsInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout's root instead of the parent, so bind receives the view it
    // casts to LinearLayout.
    View root = inflater.inflate(R.layout.dialog_tts_input, parent, false);
    // Attaching is manual here, so passing true with a null parent throws from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTtsInputBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.ttsInputCancel;
      Button ttsInputCancel = ViewBindings.findChildViewById(rootView, id);
      if (ttsInputCancel == null) {
        break missingId;
      }

      id = R.id.ttsInputConfirm;
      Button ttsInputConfirm = ViewBindings.findChildViewById(rootView, id);
      if (ttsInputConfirm == null) {
        break missingId;
      }

      id = R.id.ttsInputCounter;
      TextView ttsInputCounter = ViewBindings.findChildViewById(rootView, id);
      if (ttsInputCounter == null) {
        break missingId;
      }

      id = R.id.ttsInputEditText;
      TextInputEditText ttsInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (ttsInputEditText == null) {
        break missingId;
      }

      id = R.id.ttsInputPreview;
      Button ttsInputPreview = ViewBindings.findChildViewById(rootView, id);
      if (ttsInputPreview == null) {
        break missingId;
      }

      return new DialogTtsInputBinding((LinearLayout) rootView, ttsInputCancel, ttsInputConfirm,
          ttsInputCounter, ttsInputEditText, ttsInputPreview);
    }
    // If ttsInputCounter were absent, id would still be R.id.ttsInputCounter here and the error
    // would name it. ttsInputEditText and ttsInputPreview would never be searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
